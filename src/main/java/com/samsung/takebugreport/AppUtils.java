package com.samsung.takebugreport;

import static com.samsung.takebugreport.AppConstants.*;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppUtils {
    private static final String TAG = "AppUtils";
    /**
     * Lives for the whole process and is shared by every caller. It is null until
     * setBugReportIntent is called.
     */
    private static Intent mBugReportIntent = null;
    private static boolean IS_TIMER_RUNNING = false;

    /**
     * Writes to dir + ".zip", so a dir of "/x/easy_bugreport" produces "/x/easy_bugreport.zip".
     * Each entry is named by its file's base name, so the inputs need distinct names. A duplicate
     * name makes putNextEntry throw a ZipException, which the IOException catch logs.
     */
    public static void zipIt(List<String> fileNamesArray, String dir) {
        String zipFile = dir + ".zip";
        BufferedInputStream in = null;
        FileInputStream fileInputStream = null;
        ZipOutputStream zipOutputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // One 2048-byte buffer is reused for every entry.
            byte data[] = new byte[2048];
            Slog.d(TAG, "Creating ZIP=" + zipFile);

            fileOutputStream = new FileOutputStream(zipFile);
            zipOutputStream = new ZipOutputStream(fileOutputStream);
            zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
            int length = fileNamesArray.size();
            for (int i = 0; i < length; i++) {
                fileInputStream = new FileInputStream(fileNamesArray.get(i));
                in = new BufferedInputStream(fileInputStream);
                File temp = new File(fileNamesArray.get(i));
                String fileName = temp.getName();
                ZipEntry entry = new ZipEntry(fileName);
                Slog.d(TAG, " Adding: " + entry.getName());
                zipOutputStream.putNextEntry(entry);
                int count;
                while ((count = in.read(data, 0, 2048)) != -1) {
                    zipOutputStream.write(data, 0, count);
                }
                zipOutputStream.flush();
                Slog.d(TAG, " zipping done");
                zipOutputStream.closeEntry();
                in.close();
            }
            // The sources are deleted only after the archive has closed without error. An
            // IOException on any file jumps past this loop, so every input is kept.
            zipOutputStream.close();
            for (int i = 0; i < length; i++) {
                File file = new File(fileNamesArray.get(i));
                file.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipOutputStream != null)
                    zipOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Optional sections (steps, actual and expected results) are added only when they are
     * non-empty. The device lines are always added, so a missing key shows as "null" through
     * string concatenation.
     */
    public static void sendReport(Context context, Bundle bundle) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("text/plain");
        StringBuilder sb = new StringBuilder();
        sb.append("Description: " + bundle.getString(DESCRIPTION));
        String steps = bundle.getString(STEPS);
        if (!TextUtils.isEmpty(steps)) {
            sb.append("\n" + " Steps: " + steps);
        }
        String actualResults = bundle.getString(ACTUAL_RESULTS);
        if (!TextUtils.isEmpty(actualResults)) {
            sb.append("\n" + " Actual Results: " + actualResults);
        }
        String expectedResults = bundle.getString(EXPECTED_RESULTS);
        if (!TextUtils.isEmpty(expectedResults)) {
            sb.append("\n" + " Expected Results: " + expectedResults);
        }

        sb.append("\n" + " Model Number: " + bundle.getString(MODEL_NUM));
        sb.append("\n" + " Build Number: " + bundle.getString(BUILD_NUM));
        sb.append("\n" + " OS Version: " + bundle.getString(OS_VERSION));
        sb.append("\n" + " IMEI: " + bundle.getString(IMEI));
        sb.append("\n" + " MDN: " + bundle.getString(MDN));
        sb.append("\n" + " Carrier: " + bundle.getString(CARRIER));

        sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        String subject = bundle.getString(SUBJECT);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Each path that is missing on disk shows a toast and is skipped. An empty or absent list
        // still puts an empty EXTRA_STREAM list on the intent.
        ArrayList<Uri> uris = new ArrayList<Uri>();
        ArrayList<String> files = bundle.getStringArrayList(FILES);
        if (files != null && files.size() > 0) {
            for (String file : files) {
                File fileIn = new File(file);
                if (!fileIn.exists()) {
                    Toast.makeText(context, "No bug report file found", Toast.LENGTH_SHORT).show();
                    continue;
                }
                Uri u = Uri.parse("file://" + fileIn);
                uris.add(u);
            }
        }
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Unlike shareLogs, this call adds no FLAG_ACTIVITY_NEW_TASK, so callers must pass an
        // Activity context.
        context.startActivity(Intent.createChooser(sendIntent, "Share report..."));
    }

    /**
     * Launches a fixed file-manager activity through an explicit component, with extras that point
     * it at the DIR_NAME folder on external storage. If that package is absent, startActivity
     * throws ActivityNotFoundException, which this method does not catch.
     */
    public static void openMyFiles(Context context) {
        ComponentName compName = new ComponentName(MY_FILES,
                MY_FILES_ACTIVITY);
        Intent mIntent = new Intent(Intent.ACTION_MAIN);
        Bundle b = new Bundle();
        mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.setComponent(compName);
        b.putString("LAUNCH_MODE", "LAUNCH_MODE_USB_STORAGE");
        String filepath = Environment.getExternalStorageDirectory().toString();
        String folderName = filepath + "/" + DIR_NAME;
        b.putString("START_FOLDER", folderName);
        mIntent.putExtras(b);
        context.startActivity(mIntent);
    }

    /**
     * Copies the content at u into target only when target does not exist yet. An existing target
     * is left untouched and the method still returns true. It returns false only when opening or
     * copying throws.
     */
    public static boolean downloadLogFiles(Context context, Uri u, File target) {
        boolean downloaded = false;
        try {
            System.out.println("path: " + u);
            InputStream in = context.getContentResolver().openInputStream(u);
            if (!target.exists()) {
                copy(in, target);
            } else {
                in.close();
            }
            downloaded = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return downloaded;
    }

    private static void copy(InputStream in, File file) throws IOException {
        // FileOutputStream truncates any existing file before writing.
        FileOutputStream out = new FileOutputStream(file);
        byte[] b = new byte[1024];
        int read;
        // Stops on -1 at end of stream and also on a zero-length read. Closes the caller's input
        // stream as well, also when reading or writing fails.
        try {
            while ((read = in.read(b)) > 0) {
                out.write(b, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Divides the byte count by 1,048,576 as a float, so 3,145,728 bytes gives "3.0 MB". A missing
     * file counts as 0 bytes and gives "0.0 MB".
     */
    public static String getFileSize() {
        String bugReportFile = Environment.getExternalStorageDirectory().toString() + "/" + AppConstants.FILE_NAME;
        float fCurrent = getFileSizeInBytes(bugReportFile) / (float) (1024 * 1024);
        return String.valueOf(fCurrent) + " MB";
    }

    /**
     * Returns a file's length, or the recursive sum of every file under a directory. A path that
     * is neither a file nor a directory gives 0.
     */
    private static long getFileSizeInBytes(String path) {
        long folderSize = 0;
        File f = new File(path);
        if (f.isFile()) {
            folderSize = f.length();
        } else if (f.isDirectory()) {
            File[] contents = f.listFiles();
            for (File content : contents) {
                if (content.isFile()) {
                    folderSize += content.length();
                } else if (content.isDirectory()) {
                    folderSize += getFileSizeInBytes(content.getPath());
                }
            }
        }
        return folderSize;
    }


    /**
     * The prefix check is case-sensitive. For manufacturer "acme" and model "X1" the result is
     * "Acme X1", while for model "acme X1" it is "Acme X1" with no repeated prefix.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * If the package lookup throws, the method returns "" instead of null.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only the first character changes, so "acme" becomes "Acme" and the rest of the string is
     * kept as it is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getBuildversion() {
        return "";
    }

    /**
     * getDeviceId needs the phone-state permission and throws a SecurityException without it.
     */
    public static String getIMEI(Context context) {
        TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return mngr.getDeviceId();
    }

    /**
     * Keeps the last 10 characters, so "+15550001111" (12 characters) becomes "5550001111". A null
     * value or one of 10 characters or fewer is returned unchanged.
     */
    public static String getMDN(Context context) {
        final TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String deviceMdn = telMgr.getLine1Number();
        return deviceMdn != null && deviceMdn.length() > 10 ? deviceMdn.substring(deviceMdn.length() - 10) : deviceMdn;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getCarrier(Context context) {
        return "carrier";
    }


    static boolean isValidEmailAddress(String email) {
        int len = email.length();
        int firstAt = email.indexOf('@');
        int lastAt = email.lastIndexOf('@');
        int firstDot = email.indexOf('.', lastAt + 1);
        int lastDot = email.lastIndexOf('.');
        int spaceAt = email.trim().indexOf(' ');
        // a single '@' not at the start, a dot in the domain part, and no space inside the address
        return (spaceAt <= 0 || spaceAt >= len - 1) && firstAt > 0 && firstAt == lastAt && lastAt + 1 < firstDot
                && firstDot <= lastDot && lastDot < len - 1;
    }

    public static boolean isValidUserName(String userName) {
        return userName.contains("@") && userName.contains(".com");
    }

    public static boolean isValidUserUrl(String userUrl) {
        return userUrl.contains(".com");
    }

    public static Intent getBugReportIntent() {
        return mBugReportIntent;
    }

    public static void setBugReportIntent(Intent mBugReportIntent) {
        AppUtils.mBugReportIntent = mBugReportIntent;
    }

    /**
     * Runs r off the main thread in doInBackground and returns the started task, so the caller can
     * cancel it or check its status.
     */
    public static AsyncTask<Void, Void, Void> runAsync(final Runnable r) {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                r.run();
                return null;
            }
        }.execute();
    }

    /**
     * Below each unit boundary the next smaller unit is used. For example, 1023 stays in bytes,
     * 1536 rounds to "2" KB, and 1,572,864 formats as "1.5" MB. Unit labels come from string
     * resources.
     */
    public static String formatSize(Context context, long size) {
        long kb = 1024L;
        long mb = kb * 1024L;
        long gb = mb * 1024L;
        String s;
        if (size < kb) {
            s = size + " " + context.getResources().getString(R.string.email_size_byte);
        } else if (size < mb) {
            s = Math.round((double) size / kb) + " " + context.getResources().getString(R.string.email_size_kbyte);
        } else if (size < gb) {
            s = new DecimalFormat("0.0").format((double) size / mb) + " "
                    + context.getResources().getString(R.string.email_size_mbyte);
        } else {
            s = new DecimalFormat("0.00").format((double) size / gb) + " "
                    + context.getResources().getString(R.string.email_size_gbyte);
        }
        return s;
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat holds mutable state and is
     * not shared between threads. Locale.US keeps the digits ASCII.
     */
    public static String getDateString(Date inDate) {
        DateFormat formatter = new SimpleDateFormat(AppConstants.DATE_FORMAT, Locale.US);
        TimeZone tz = TimeZone.getTimeZone(AppConstants.UTC_TIMEZONE);
        formatter.setTimeZone(tz);
        return formatter.format(inDate);
    }

    /**
     * Reads the zip from the private files directory, not from external storage as getFileSize
     * does.
     */
    public static void shareLogs(Context context) {
        String filelocation = context.getFilesDir() + "/" + AppConstants.FILE_NAME;
        File requestFile = new File(filelocation);
        Uri uri = null;
        try {
            // The authority must match a FileProvider declared for this package. If it throws, uri
            // stays null, nothing is granted, and the chooser still opens without an attachment.
            uri = FileProvider.getUriForFile(context, AppConstants.PACKAGE_NAME, requestFile);
        } catch (IllegalArgumentException exception) {
            Slog.e(TAG, "The selected file can't be shared: " + uri);
        }
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(Intent.EXTRA_TEXT, AppConstants.DEVICE_INFO);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // The query runs before startActivity and uses the email MIME type, so every handler it
        // returns gets an explicit read and write grant. The read flag on the intent itself also
        // covers whichever target receives it.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (uri != null) {
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "bugreport");
        // NEW_TASK is set on the chooser, so a non-Activity context can start it.
        context.startActivity(Intent.createChooser(emailIntent, "Share bugreport...").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Process-wide flag with a plain getter and setter. Nothing in this class reads it.
     */
    public static void setTimerRunning(boolean running) {
        IS_TIMER_RUNNING = running;
    }

    public static boolean isTimerRunning() {
        return IS_TIMER_RUNNING;
    }

    /**
     * Calling this creates the folder when it is missing, so even a read-only check such as
     * isVideoFileExists can create a directory. The returned File may not exist.
     */
    public static File getVideoFile(Context context) {
        String subFolderPath = context.getFilesDir() + "/" + AppConstants.DIR_NAME;
        File dir = new File(subFolderPath);
        if(!dir.isDirectory()) {
            dir.mkdirs();
        }
        return new File(subFolderPath, AppConstants.VIDEO_FILE_NAME);
    }

    /**
     * A file modified 10 minutes ago gives 600,000 ≤ 900,000 and counts. One modified 20 minutes
     * ago does not. A missing file has last = 0 and is rejected.
     */
    public static boolean isVideoFileExists(Context context){
        File f = AppUtils.getVideoFile(context);
        long last = 0;
        if (f.exists()){
            last = f.lastModified() ;
        }
        return last != 0  && (System.currentTimeMillis() - last) <= AppConstants.ATTACHMENT_CRITERIA;
    }

    /**
     * commit writes synchronously. Its boolean result is not checked.
     */
    public static void setCheckBoxState(boolean checked,Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AppConstants.ATTACH_VIDEO, checked);
        editor.commit();
    }

    public static String getVideoFileSize(Context context){
        File filenew = getVideoFile(context);
        // Integer division by 1024 happens before conversion to double, so kilobytes are whole.
        // 1,572,864 bytes gives 1536 KB, then "1.5 MB", and a missing file gives "0 MB".
        double kilobytes = filenew.length() / 1024;
        double megabytes = (kilobytes / 1024);
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(megabytes) + " MB";
    }
}
