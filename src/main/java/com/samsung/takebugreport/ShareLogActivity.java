/*
 * Receives a multi-file share, copies each shared item into a folder in app-private storage, and
 * zips the copies, adding the saved screen recording when the attach-video preference allows. It
 * then shares the result and closes. Copying and zipping run in an AsyncTask behind a spinner that
 * cannot be cancelled, and the screen finishes from onPostExecute. onCreate also stops
 * RecordService when no recording or timer is active.
 */
package com.samsung.takebugreport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.samsung.takebugreport.record.RecordHelper;
import com.samsung.takebugreport.record.RecordService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareLogActivity extends Activity {
    private static final String TAG = ShareLogActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_log);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Only ACTION_SEND_MULTIPLE with EXTRA_STREAM starts the task; any other intent leaves
        // this screen open with nothing to do.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action) && intent.hasExtra(
                Intent.EXTRA_STREAM)) {
            new BugReportZipTask(ShareLogActivity.this, intent).execute(null, null, null);

        }
        if (!RecordHelper.getInstance().isScreenRecording() && !(AppUtils
                .isTimerRunning())) {
            Intent stopRecordIntent =
                    new Intent(RecordService.ACTION_STOP);
            stopRecordIntent.setClass(this, RecordService.class);
            this.stopService(stopRecordIntent);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Appending the
     * separator means the file must lie strictly inside dir: with dir /a/logs, /a/logs/x passes,
     * while /a/logs2/x and /a/logs itself fail. Any IOException counts as outside.
     */
    private static boolean isInDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    private class BugReportZipTask extends AsyncTask<Void, String, String> {
        final Context mContext;
        ProgressDialog mProgressDialog;
        Intent mIntent;

        private BugReportZipTask(Context context, Intent intent) {
            mContext = context;
            mProgressDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
            mIntent = intent;
        }

        @Override
        protected void onPreExecute() {

            mProgressDialog.setTitle(getString(R.string.app_name));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.zipping_files_message));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Returning false leaves keys to default handling; because of setCancelable(false),
            // the back key still cannot dismiss the spinner.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface info, int keycode, KeyEvent keyevent) {
                    return false;
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            String targetDir = getFilesDir() + "/" + AppConstants.DIR_NAME;
            File targetDirectory = new File(targetDir);
            if (!targetDirectory.isDirectory()) {
                targetDirectory.mkdirs();
            }

            // Without a stream list the task returns null and skips zipping; onPostExecute still
            // shares and finishes.
            ArrayList<Parcelable> list = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list == null) {
                return null;
            }
            List<String> fileNamesArray = new ArrayList<String>();
            for (Parcelable parcelable : list) {
                Uri uri = (Uri) parcelable;

                // Only the URI's last path segment names the local copy, so URIs that end in the
                // same segment map to the same file.
                String filePath = targetDir + "/" + uri.getLastPathSegment();
                File f = new File(filePath);
                // A segment such as ".." resolves outside targetDir, so that entry is logged and
                // skipped rather than copied.
                if (!isInDirectory(targetDirectory, f)) {
                    Slog.e(TAG, "Skipping file outside target directory: " + uri);
                    continue;
                }
                AppUtils.downloadLogFiles(mContext, uri, f);
                fileNamesArray.add(filePath);
            }
            // Defaults to true, matching MainActivity's default for the same key.
            boolean isAttached = getSharedPreferences(AppConstants.PREF, Context.MODE_PRIVATE)
                    .getBoolean(AppConstants.ATTACH_VIDEO, true);
            Slog.d(TAG, "isAttached: " + isAttached);
            if (AppUtils.isVideoFileExists(getApplicationContext()) && isAttached) {
                Slog.d(TAG, "inside isVideoFileExists: ");
                fileNamesArray.add(targetDir + "/" + AppConstants.VIDEO_FILE_NAME);
            }
            Slog.d(TAG, "fileNamesArray: " + fileNamesArray);
            // Every collected path, including the video when it is added, goes into one zip inside
            // targetDir.
            AppUtils.zipIt(fileNamesArray, targetDir);
            return targetDir;
        }

        @Override
        protected void onPostExecute(String dir) {

            // Closes the spinner, shares the logs, clears the stored bug report intent with null,
            // and finishes this screen.
            mProgressDialog.cancel();
            AppUtils.shareLogs(mContext.getApplicationContext());
            AppUtils.setBugReportIntent(null);
            finish();
        }
    }
}
