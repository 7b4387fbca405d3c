/*
 * Records the screen as a foreground service. A FOREGROUND start command stores the caller's
 * screen-capture consent result. A background thread waits 500 ms and shows a three-second
 * countdown overlay. The countdown then starts recording through the shared RecordHelper, and this
 * class listens for progress as its RecordListener. While recording, the notification shows the
 * growing file size and offers Stop. Stopping swaps in a completion notification with Preview,
 * Proceed and Record actions. Those actions return as token-checked broadcasts to receivers that
 * live from onCreate to onDestroy. Turning the screen off also stops the recording.
 */
package com.samsung.takebugreport.record;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.takebugreport.AppConstants;
import com.samsung.takebugreport.AppUtils;
import com.samsung.takebugreport.MainActivity;
import com.samsung.takebugreport.R;
import com.samsung.takebugreport.Slog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.UUID;

public class RecordService extends Service implements RecordListener {

    private static final String TAG = RecordService.class.getSimpleName();

    /**
     * Shared by startForeground and notify, so each progress update or state change replaces the
     * same notification rather than adding one.
     */
    public static final int NOTIFICATION_ID = 2;

    public static final String ACTION_STOP = "com.samsung.takebugreport.record.RecordService.SERVICE_STOP";

    public static final String ACTION_FOREGROUND = "com.samsung.takebugreport.record.RecordService.FOREGROUND";

    private static final String PACKAGE_PREFIX = "com.samsung.takebugreport.record.";
    /**
     * These private actions only reach the receivers registered in onCreate, and only through the
     * notification's PendingIntents.
     */
    private static final String STOP_ACTION = PACKAGE_PREFIX + "RecordService.STOP";
    private static final String PREVIEW_ACTION = PACKAGE_PREFIX + "RecordService.PREVIEW";
    private static final String PROCEED_ACTION = PACKAGE_PREFIX + "RecordService.PROCEED";
    private static final String RECORD_ACTION = PACKAGE_PREFIX + "RecordService.RECORD";
    private static final String EXTRA_TOKEN = PACKAGE_PREFIX + "RecordService.TOKEN";

    /**
     * Random per service instance and attached to every notification action; isOwnBroadcast drops
     * any broadcast without this exact value, including actions left over from a notification
     * built by an earlier instance.
     */
    private final String mActionToken = UUID.randomUUID().toString();

    private static final int REQUEST_CODE = 12345;

    private WindowManager mWindowManager;

    private ViewGroup mTimerLayout;

    private ScreenReceiver mScreenReceiver;

    private StopButtonListener mStopListener;

    private PreviewButtonListener mPreviewListener;

    private ProceedButtonListener mProceedListener;

    private RecordButtonListener mRecordListener;

    /**
     * Wall-clock time of the last progress notification; it starts at 0, so the first onRunning
     * call always posts one.
     */
    private long mLastNotified;

    private MediaProjectionManager mProjectionManager;

    private Intent mGlobalIntent;

    /**
     * Static singleton shared with the rest of the app, so isScreenRecording reflects recordings
     * started anywhere, not just by this instance.
     */
    private static RecordHelper mRecordHelper = RecordHelper.getInstance();

    private MediaProjection mediaProjection;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Slog.d(TAG, "onCreate");

        mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        mStopListener = new StopButtonListener();
        mPreviewListener = new PreviewButtonListener();
        mProceedListener = new ProceedButtonListener();
        mScreenReceiver = new ScreenReceiver();
        mRecordListener = new RecordButtonListener();

        // Every receiver registered here is unregistered in onDestroy; adding one without the
        // matching unregister leaks it past the service's life.
        registerReceiver(mStopListener, new IntentFilter(STOP_ACTION));
        registerReceiver(mPreviewListener, new IntentFilter(PREVIEW_ACTION));
        registerReceiver(mProceedListener, new IntentFilter(PROCEED_ACTION));
        registerReceiver(mScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(mRecordListener, new IntentFilter(RECORD_ACTION));

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused for every countdown tick, which is why each tick must detach it
        // before showCountDown attaches it again.
        mTimerLayout = (ViewGroup) inflater.inflate(R.layout.timer, null);
    }

    @Override
    public void onDestroy() {
        Slog.d(TAG, "onDestroy");
        super.onDestroy();
        unregisterReceiver(mStopListener);
        unregisterReceiver(mPreviewListener);
        unregisterReceiver(mProceedListener);
        unregisterReceiver(mScreenReceiver);
        unregisterReceiver(mRecordListener);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        if (intent != null && ACTION_FOREGROUND.equals(intent.getAction())) {
            // Kept for the background thread and for RecordButtonListener, which reuses its "data"
            // consent result for a new recording. A later FOREGROUND command replaces it.
            mGlobalIntent = intent;
            startRecording();
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopRecording();
        }
        // Commands with a null intent or any other action do nothing; START_NOT_STICKY keeps the
        // system from restarting the service after a kill.
        return START_NOT_STICKY;
    }

    private void startTimer(final Intent intent) {
        // Runs on the thread made by startRecording, which has no Looper of its own;
        // CountDownTimer posts its ticks through the current thread's Looper, so one must be
        // prepared here and run by the caller's Looper.loop().
        Looper.prepare();
        AppUtils.setTimerRunning(true);
        new CountDownTimer(3000, 1000) {
            // Shown value: starts at 3 and drops by one per tick, so the overlay reads 3, then 2,
            // then 1.
            int count = 3;

            public void onTick(long millisUntilFinished) {
                // mWindowManager is still null until the first showCountDown call, and the layout
                // is not attached before then, so this check also keeps the first tick from
                // touching it; adding an already attached view would be rejected.
                if (mTimerLayout.isAttachedToWindow())
                    mWindowManager.removeViewImmediate(mTimerLayout);

                showCountDown(count);
                count--;

            }

            public void onFinish() {
                AppUtils.setTimerRunning(false);
                mWindowManager.removeViewImmediate(mTimerLayout);
                // Skips starting if a recording is already in progress, but the overlay is still
                // removed and the timer flag cleared.
                if (!mRecordHelper.isScreenRecording()) {

                    File outputFile = AppUtils.getVideoFile(getApplicationContext());
                    outputFile.delete();

                    mRecordHelper.addListener(RecordService.this);
                    // The service becomes foreground with the size-less recording notification
                    // before capture begins; progress then replaces it via onRunning.
                    startForeground(NOTIFICATION_ID, createNotification(0, null));

                    RecordOptions recordOptions = createRecordOptionsObj();

                    Intent data = intent.getParcelableExtra(AppConstants.INTENT_EXTRA_DATA);
                    // The consent "data" extra from the FOREGROUND intent is turned into a
                    // projection here, using RESULT_OK because the sender only forwards approved
                    // results.
                    mediaProjection = mProjectionManager.getMediaProjection(Activity.RESULT_OK, data);
                    mRecordHelper.startRecording(outputFile,mediaProjection, recordOptions);
                }
            }

        }.start();

    }

    /**
     * Maps the resolution preference, written height first, to portrait dimensions with the
     * smaller side as width, e.g. "1280*720" gives width 720 and height 1280; unknown values fall
     * back to 540x960.
     */
    private RecordOptions createRecordOptionsObj() {
        RecordOptions.Builder builder = RecordOptions.Builder.createBuilder();
        int videoWidth;
        int videoHeight;
        int recordDelay;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String resOption = sharedPrefs.getString(getString(R.string.pref_key_resolution), getString(R.string.pref_resolution_default));
        switch (resOption) {
            case "960*540":
                videoWidth = 540;
                videoHeight = 960;
                break;
            case "1280*720":
                videoWidth = 720;
                videoHeight = 1280;
                break;
            case "1920*1080":
                videoWidth = 1080;
                videoHeight = 1920;
                break;
            case "1080*608":
                videoWidth = 608;
                videoHeight = 1080;
                break;
            case "854*480":
                videoWidth = 480;
                videoHeight = 854;
                break;
            case "720*406":
                videoWidth = 406;
                videoHeight = 720;
                break;
            case "640*480":
                videoWidth = 480;
                videoHeight = 640;
                break;
            default:
                videoWidth = 540;
                videoHeight = 960;
                break;
        }
        // "Normal" means no delay; any other value is parsed as an integer, e.g. "3" gives 3, and
        // a non-numeric one makes Integer.parseInt throw NumberFormatException.
        String delayOption = sharedPrefs.getString(getString(R.string.pref_key_delay), String.valueOf(AppConstants.DELAY_DEFAULT));
        if (delayOption.equals("Normal"))
            recordDelay = 0;
        else
            recordDelay = Integer.parseInt(delayOption);
        return builder.setWidth(videoWidth).setHeight(videoHeight).setDelay(recordDelay).create();
    }

    private void showCountDown(int count) {
        // Assigned on every call; onTick and onFinish rely on this assignment having happened
        // before they remove the overlay.
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        TextView tv = (TextView) mTimerLayout.findViewById(R.id.tvTimer);
        tv.setText(getResources().getQuantityString(R.plurals.numberOfSecondsRemaining, count, count));
        // Non-focusable phone-type overlay, so it floats over other apps without taking key input,
        // centred and shifted 100 px on the y axis.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER;
        lp.x = 0;
        lp.y = 100;
        mWindowManager.addView(mTimerLayout, lp);
    }


    /**
     * A setLayout of 1 builds the completion notification with Preview, Proceed and Record
     * actions, whose content opens VideoPreviewActivity flagged FROM_NOTIFICATION; any other value
     * builds the in-progress notification with a Stop action that opens MainActivity.
     */
    private Notification createNotification(int setLayout, String size) {
        Intent resultIntent;
        PendingIntent resultPendingIntent = null;
        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
        Notification notification = null;
        notiStyle.setBigContentTitle(getString(R.string.app_name));

        int quantity;
        // Quantity 2 when no size is known, 0 otherwise, selecting the plural form of
        // R.plurals.recording; size is the format argument.
        if (size == null) {
            quantity = 2;
        } else {
            quantity = 0;
        }
        Slog.d(TAG, "size: " + size);
        notiStyle.bigText(getResources().getQuantityString(R.plurals.recording, quantity, size));

        if (setLayout == 1) {
            resultIntent = new Intent(this, VideoPreviewActivity.class);
            resultIntent.putExtra(getString(R.string.FROM_NOTIFICATION), true);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(VideoPreviewActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent previewReceive = new Intent();
            previewReceive.setAction(PREVIEW_ACTION);
            previewReceive.setPackage(getPackageName());
            previewReceive.putExtra(EXTRA_TOKEN, mActionToken);
            // All broadcast PendingIntents share REQUEST_CODE but differ in action, so they remain
            // separate; FLAG_UPDATE_CURRENT refreshes their extras, including the token, on each
            // rebuild.
            PendingIntent pendingIntentPreview = PendingIntent.getBroadcast(this, REQUEST_CODE, previewReceive, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent proceedReceive = new Intent();
            proceedReceive.setAction(PROCEED_ACTION);
            proceedReceive.setPackage(getPackageName());
            proceedReceive.putExtra(EXTRA_TOKEN, mActionToken);
            PendingIntent pendingIntentProceed = PendingIntent.getBroadcast(this, REQUEST_CODE, proceedReceive, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent recordReceive = new Intent();
            recordReceive.setAction(RECORD_ACTION);
            recordReceive.setPackage(getPackageName());
            recordReceive.putExtra(EXTRA_TOKEN, mActionToken);
            PendingIntent pendingIntentRecord = PendingIntent.getBroadcast(this, REQUEST_CODE, recordReceive, PendingIntent.FLAG_UPDATE_CURRENT);

            notiStyle.bigText(getString(R.string.recording_complete));
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher2)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .addAction(android.R.color.white, getString(R.string.preview), pendingIntentPreview)
                    .addAction(android.R.color.white, getString(R.string.proceed), pendingIntentProceed)
                    .addAction(android.R.color.white, getString(R.string.record), pendingIntentRecord)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.recording_complete))
                    .setStyle(notiStyle)
                    .build();

        } else {
            resultIntent = new Intent(this, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent receive = new Intent();
            receive.setAction(STOP_ACTION);
            receive.setPackage(getPackageName());
            receive.putExtra(EXTRA_TOKEN, mActionToken);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE, receive, PendingIntent.FLAG_UPDATE_CURRENT);

            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .addAction(android.R.color.white, getString(R.string.stop), pendingIntent)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.more_info))
                    .setStyle(notiStyle)
                    .build();


        }
        return notification;
    }

    /**
     * Null intents and intents carrying a different or missing token both return false.
     */
    private boolean isOwnBroadcast(Intent intent) {
        return intent != null && mActionToken.equals(intent.getStringExtra(EXTRA_TOKEN));
    }

    @Override
    public void onStarted() {
    }

    /**
     * Safe to call when nothing is recording; it still detaches the listener and keeps the service
     * in the foreground, now showing the completion notification.
     */
    private void stopRecording() {
        if (mRecordHelper.isScreenRecording()) {
            mRecordHelper.stopRecording();
        }

        mRecordHelper.removeListener(this);
        startForeground(NOTIFICATION_ID, createNotification(1, null));
    }


    @Override
    public void onRunning(long recordedBytes) {
        double size;
        String sizeinMB;
        // Throttles updates to at most one notification per second however often the helper
        // reports.
        if (System.currentTimeMillis() - mLastNotified > 1000) {
            // Integer division first truncates to whole KiB, then converts to MiB. For example,
            // 5,500,000 bytes gives 5371 KiB, about 5.245 MiB, formatted as "5.25".
            size = (recordedBytes / 1024) / 1024.0;
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            sizeinMB = decimalFormat.format(size);
            Notification notification = createNotification(0, sizeinMB);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
            mLastNotified = System.currentTimeMillis();
        }
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onError(RECORD_ERROR errorCode) {
    }

    @Override
    public void onMaxSizeReached() {
        // Reports the limit with 20 as the format argument, stops the recording and then vibrates
        // for 500 ms.
        Toast.makeText(this, getString(R.string.max_size, 20), Toast.LENGTH_LONG).show();
        stopRecording();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(500);
    }

    private void startRecording() {

        // A fresh thread per call, so each countdown gets its own Looper; it waits 500 ms first,
        // and an interrupt only logs and continues.
        Thread t = new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Reads the field rather than a parameter, so a Record action reuses the consent
                // from the last FOREGROUND command.
                startTimer(mGlobalIntent);
                Looper.loop();
            }
        };
        t.start();
    }

    public class StopButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isOwnBroadcast(intent)) {
                return;
            }
            stopRecording();
            // Tells other components the user stopped from the notification, with UPDATE_VIEW set
            // to true.
            Intent stopIntent = new Intent(AppConstants.RECORDING_STOP);
            stopIntent.putExtra(AppConstants.UPDATE_VIEW, true);
            sendBroadcast(stopIntent);
        }
    }

    public class RecordButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isOwnBroadcast(intent)) {
                return;
            }
            // The previous projection, if the countdown got as far as one, is stopped before a new
            // one is obtained from the stored consent result.
            if (mediaProjection != null)
                mediaProjection.stop();
            startRecording();
            // Collapses the notification shade so the countdown overlay is visible.
            Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(i);
        }
    }

    public class ProceedButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isOwnBroadcast(intent)) {
                return;
            }
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainIntent.putExtra(AppConstants.SHOW_DIALOG, false);
            // Clears any existing task and opens MainActivity with SHOW_DIALOG set to false, then
            // ends the service after the shade closes.
            getApplication().startActivity(mainIntent);
            Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(i);
            stopSelf();
        }
    }

    public class PreviewButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isOwnBroadcast(intent)) {
                return;
            }
            Intent intentPreview = new Intent(context, VideoPreviewActivity.class);
            intentPreview.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Opens the preview as a new task because the start comes from a receiver rather than
            // an activity; the service then stops itself.
            getApplication().startActivity(intentPreview);
            Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(i);
            stopSelf();
        }


    }

    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Not token-checked because ACTION_SCREEN_OFF comes from the system; any screen-off
            // moves the service to its completion state.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                stopRecording();
            }
        }
    }

}
