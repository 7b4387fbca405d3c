/*
 * Shows a step-by-step screen that checks whether developer options and USB debugging are on,
 * marks each step as done or pending, and offers to open the system development settings page; it
 * also manages an optional screen recording. onCreate binds views and may ask to start recording.
 * onResume re-reads the system settings and the recording state each time the screen returns, and
 * onPause detaches the recording listener. Recording starts with a screen-capture permission
 * request, and onActivityResult passes the granted result to RecordService; progress comes back
 * through the RecordListener callbacks, which switch between the recording panel and the
 * saved-video panel. The attach-video checkbox is stored in the app's private preferences, which
 * the share flow reads when it zips logs.
 */
package com.samsung.takebugreport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.takebugreport.record.RecordHelper;
import com.samsung.takebugreport.record.RecordListener;
import com.samsung.takebugreport.record.RecordService;
import com.samsung.takebugreport.record.VideoPreviewActivity;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Acts as its own click, recording and checkbox listener, so one onClick switch handles every
 * button and expandable row.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener, RecordListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Stored as the view tag of each help icon to remember whether its detail panel is open;
     * onClick calls getTag().equals(EXPAND), so every help icon must be tagged in onCreate before
     * it can be clicked.
     */
    private static final String EXPAND = "expand";
    private static final String COLLAPSE = "collapse";
    /**
     * Request code used by both the record button and the dialog's yes button; onActivityResult
     * acts only on this code and logs any other.
     */
    private static final int PERMISSION_CODE = 25;
    private ImageView mImgHelpDeveloper;
    private ImageView mImgHelpDebugging;
    private ImageView mImgHelpBugreport;
    private ImageView mImgHelpShare;
    private RelativeLayout mllDeveloper;
    private RelativeLayout mllDebugging;
    private RelativeLayout mllBugreport;
    private RelativeLayout mllShare;
    private ScrollView mRootScrollView;
    private LinearLayout mVideoLayout;
    private RelativeLayout mRecordLayout;
    private TextView mTxtEnableDeveloper;
    private ImageView mImgEnableDeveloper;
    private Button mBtnEnableDeveloper;
    private TextView mTxtDeveloperStatus;
    private TextView mTxtDebuggingStatus;
    private TextView mTxtBugreportStatus;
    private TextView mTxtDebugging;
    private ImageView mImgDebugging;
    private Button mBtnDebugging;
    private TextView mTxtReport;
    private ImageView mImgReport;
    private Button mBtnReport;
    private TextView mTxtShare;
    private CheckBox mAttachVideo;
    private SharedPreferences mSharedPreferences;
    private TextView mFileSize;
    private TextView mFileSizeRecord;
    private MediaProjectionManager mProjectionManager;
    /**
     * Held in a static field, so every instance of this screen shares one helper; addListener in
     * onResume and removeListener in onPause keep this screen registered only between those two
     * calls.
     */
    private static RecordHelper mRecordHelper = RecordHelper.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Slog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTxtEnableDeveloper = (TextView) findViewById(R.id.txtEnableDeveloperOption);
        mImgEnableDeveloper = (ImageView) findViewById(R.id.imgDeveloperOption);
        mBtnEnableDeveloper = (Button) findViewById(R.id.btnLaunchDeveloper);
        mTxtDeveloperStatus = (TextView) findViewById(R.id.txtDeveloperStatus);
        mTxtDebuggingStatus = (TextView) findViewById(R.id.txtDebuggingStatus);
        mTxtBugreportStatus = (TextView) findViewById(R.id.txtBugreportStatus);

        mTxtDebugging = (TextView) findViewById(R.id.txtEnableDebugging);
        mImgDebugging = (ImageView) findViewById(R.id.imgDebuggingOption);
        mBtnDebugging = (Button) findViewById(R.id.btnLaunchDebugging);

        mTxtReport = (TextView) findViewById(R.id.txtBugreport);
        mImgReport = (ImageView) findViewById(R.id.imgBugreport);
        mBtnReport = (Button) findViewById(R.id.btnLaunchBugreport);

        mTxtShare = (TextView) findViewById(R.id.txtShare);
        mImgHelpDeveloper = (ImageView) findViewById(R.id.imgHelp);
        mImgHelpDebugging = (ImageView) findViewById(R.id.imgHelpDebugging);
        mImgHelpBugreport = (ImageView) findViewById(R.id.imgHelpBugReport);
        mImgHelpShare = (ImageView) findViewById(R.id.imgHelpBugShare);
        mllDeveloper = (RelativeLayout) findViewById(R.id.llDeveloperDetail);
        mllDebugging = (RelativeLayout) findViewById(R.id.llDebuggingDetail);
        mllBugreport = (RelativeLayout) findViewById(R.id.llBugreportDetail);
        mllShare = (RelativeLayout) findViewById(R.id.llShareDetail);
        RelativeLayout rlDeveloper = (RelativeLayout) findViewById(R.id.rlDeveloper);
        RelativeLayout rlDebugging = (RelativeLayout) findViewById(R.id.rlDebugging);
        RelativeLayout rlBugreport = (RelativeLayout) findViewById(R.id.rlBugreport);
        RelativeLayout rlShare = (RelativeLayout) findViewById(R.id.rlShare);
        mRootScrollView = (ScrollView) findViewById(R.id.scrlView);
        // Each help icon starts collapsed, and its tag is set here because onClick reads it
        // without a null check.
        mImgHelpDeveloper.setOnClickListener(this);
        mImgHelpDeveloper.setTag(COLLAPSE);
        mImgHelpDebugging.setOnClickListener(this);
        mImgHelpDebugging.setTag(COLLAPSE);
        mImgHelpBugreport.setOnClickListener(this);
        mImgHelpBugreport.setTag(COLLAPSE);
        mImgHelpShare.setOnClickListener(this);
        mImgHelpShare.setTag(COLLAPSE);
        // Tapping a whole row toggles the same panel as tapping its help icon; the paired cases in
        // onClick share one branch.
        rlBugreport.setOnClickListener(this);
        rlShare.setOnClickListener(this);
        rlDebugging.setOnClickListener(this);
        rlDeveloper.setOnClickListener(this);
        mBtnDebugging.setOnClickListener(this);
        mBtnEnableDeveloper.setOnClickListener(this);
        mBtnReport.setOnClickListener(this);

        mVideoLayout = (LinearLayout) findViewById(R.id.videoLayout);
        Button play = (Button) findViewById(R.id.play);
        play.setOnClickListener(this);
        Button btStop = (Button) findViewById(R.id.btStop);
        btStop.setOnClickListener(this);
        Button btRecord = (Button) findViewById(R.id.btrecord);
        btRecord.setOnClickListener(this);
        mRecordLayout = (RelativeLayout) findViewById(R.id.recordingLayout);
        mAttachVideo = (CheckBox) findViewById(R.id.cbVideoLog);
        mAttachVideo.setOnCheckedChangeListener(this);
        mFileSize = (TextView) findViewById(R.id.txtFileSize);
        mFileSizeRecord = (TextView) findViewById(R.id.txtFileSizeRecord);
        // Private app preferences that hold the attach-video flag; ShareLogActivity reads the same
        // file and key when it builds the zip.
        mSharedPreferences = this.getSharedPreferences(AppConstants.PREF, Context.MODE_PRIVATE);

        // finish() only marks the screen as finishing and does not return from onCreate, so the
        // rest of the setup still runs; the isFinishing() check below then keeps the recording
        // prompt from appearing.
        if (getIntent().getBooleanExtra(AppConstants.EXIT_ACTIVITY, false)) {
            finish();
        }

        // User setting for the recording prompt; it defaults to true when it has never been saved.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isEnabled = sharedPrefs.getBoolean(getString(R.string.pref_key_show_dialog), true);
        // Only when AppConstants.IS_LOLLIPOP is set is the projection manager fetched; otherwise
        // it stays null and onResume hides both recording panels.
        if (AppConstants.IS_LOLLIPOP) {
            mProjectionManager = (MediaProjectionManager) getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE);
            // A caller can pass SHOW_DIALOG false to skip the prompt; when the extra is absent it
            // defaults to true.
            boolean isShowDialog = getIntent().getBooleanExtra(
                    AppConstants.SHOW_DIALOG, true);
            // Offer to record only when all of these hold: no recording is in progress, the
            // preference allows it, the caller did not suppress it, no saved video exists, the
            // timer is not running, and this screen is not finishing.
            if (!isFinishing() && !(mRecordHelper.isScreenRecording()) && isEnabled && isShowDialog
                    && !(AppUtils.isVideoFileExists(getApplicationContext())) && !AppUtils.isTimerRunning()) {
                showRecordingDialog();
            }
        }

        // The layout's toolbar becomes the action bar, which is where onCreateOptionsMenu places
        // its items.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        Slog.d(TAG, "onResume");
        super.onResume();
        // Picks one of three panel states: a recording in progress shows the recording panel, a
        // saved video with no recording shows the video panel, and no saved video hides both.
        if (AppConstants.IS_LOLLIPOP) {
            mRecordHelper.addListener(this);
            if (RecordHelper.getInstance().isScreenRecording()) {
                mRecordLayout.setVisibility(View.VISIBLE);
                mVideoLayout.setVisibility(View.GONE);
            } else if (!mRecordHelper.isScreenRecording() && AppUtils.isVideoFileExists(
                    getApplicationContext())) {
                mVideoLayout.setVisibility(View.VISIBLE);
                mRecordLayout.setVisibility(View.GONE);
            } else if (!AppUtils.isVideoFileExists(getApplicationContext())) {
                mVideoLayout.setVisibility(View.GONE);
                mRecordLayout.setVisibility(View.GONE);
            }
            // With no recording and no running timer, RecordService is stopped so it is not left
            // running while there is nothing to record.
            if (!mRecordHelper.isScreenRecording() && !AppUtils.isTimerRunning()) {
                Intent stopRecordIntent =
                        new Intent(RecordService.ACTION_STOP);
                stopRecordIntent.setClass(this, RecordService.class);
                this.stopService(stopRecordIntent);
            }
        } else {
            mRecordLayout.setVisibility(View.GONE);
            mVideoLayout.setVisibility(View.GONE);
        }
        // Reads the system flag for developer options with 0 as the default when it is absent, so
        // only the exact value 1 counts as enabled. The steps form a chain: debugging is checked
        // only when developer options are on, and the bug-report and share steps are enabled only
        // when both are on.
        int developmentSettings = Settings.Secure.getInt(getContentResolver(),
                Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0);
        if (developmentSettings == 1) {
            mTxtEnableDeveloper.setEnabled(true);
            mImgEnableDeveloper.setImageResource(R.drawable.check);
            mImgEnableDeveloper.setVisibility(View.VISIBLE);
            mBtnEnableDeveloper.setVisibility(View.GONE);
            mTxtDeveloperStatus
                    .setText(getString(R.string.developer_options_enabled));
            mTxtDeveloperStatus.setVisibility(View.VISIBLE);
            // Same reading rule for USB debugging: a missing setting reads as 0, which means off.
            int enableDebugging = Settings.Secure.getInt(getContentResolver(),
                    Settings.Secure.ADB_ENABLED, 0);
            if (enableDebugging == 1) {
                mTxtDebugging.setEnabled(true);
                mImgDebugging.setVisibility(View.VISIBLE);
                mImgDebugging.setImageResource(R.drawable.check);
                mBtnDebugging.setVisibility(View.GONE);
                mTxtDebuggingStatus.setText(getString(R.string.usb_enabled));
                mTxtDebuggingStatus.setVisibility(View.VISIBLE);
                mTxtReport.setEnabled(true);
                mBtnReport.setEnabled(true);
                mBtnReport.setVisibility(View.VISIBLE);
                mTxtBugreportStatus.setVisibility(View.GONE);
                mImgReport.setImageResource(R.drawable.check);
                mTxtShare.setEnabled(true);
            } else {
                // Developer options are on but debugging is off, so step two shows its launch
                // button and warning icon, and the later steps show a hint to finish the earlier
                // ones.
                mTxtDebugging.setEnabled(true);
                mBtnDebugging.setVisibility(View.VISIBLE);
                mTxtDebuggingStatus.setVisibility(View.GONE);
                mImgDebugging.setImageResource(R.drawable.warning);
                mImgDebugging.setVisibility(View.VISIBLE);
                mTxtReport.setEnabled(false);
                mBtnReport.setVisibility(View.GONE);
                mTxtBugreportStatus.setVisibility(View.VISIBLE);
                mTxtBugreportStatus
                        .setText(getString(R.string.please_complete_previous_steps));
                mImgReport.setVisibility(View.GONE);
                mTxtShare.setEnabled(false);
            }

        } else {
            // Developer options are off, so only step one is actionable; step two asks for step
            // one first and the later steps stay disabled.
            mTxtEnableDeveloper.setEnabled(true);
            mBtnEnableDeveloper.setVisibility(View.VISIBLE);
            mTxtDeveloperStatus.setVisibility(View.GONE);
            mImgEnableDeveloper.setImageResource(R.drawable.warning);
            mImgEnableDeveloper.setVisibility(View.VISIBLE);
            mTxtDebugging.setEnabled(false);
            mBtnDebugging.setVisibility(View.GONE);
            mTxtDebuggingStatus.setText(getString(R.string.please_complete_step1_first));
            mTxtDebuggingStatus.setVisibility(View.VISIBLE);
            mImgDebugging.setVisibility(View.GONE);
            mTxtReport.setEnabled(false);
            mBtnReport.setVisibility(View.GONE);
            mTxtBugreportStatus.setVisibility(View.VISIBLE);
            mTxtBugreportStatus.setText(getString(R.string.please_complete_previous_steps));
            mImgReport.setVisibility(View.GONE);
            mTxtShare.setEnabled(false);
        }
        // A running timer overrides the panel choice made above and hides both recording panels.
        if (AppUtils.isTimerRunning()) {
            mVideoLayout.setVisibility(View.GONE);
            mRecordLayout.setVisibility(View.GONE);
        }

        // Re-read on every resume so the checkbox matches the stored value; if the value differs,
        // setChecked triggers onCheckedChanged, which saves the same value again.
        mSharedPreferences = getSharedPreferences(AppConstants.PREF, Context.MODE_PRIVATE);
        mAttachVideo.setChecked(mSharedPreferences.getBoolean(AppConstants.ATTACH_VIDEO, true));
        // Refreshes the saved video's size each time the screen returns, since a recording may
        // have finished while it was away.
        mFileSize.setText(getString(R.string.file_size) + AppUtils.getVideoFileSize(
                getApplicationContext()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRecordHelper.removeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mainactivity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_share_last_logs:
                // Sharing is offered only if the last bug report exists in app-private storage;
                // otherwise a toast is shown and true is returned, which consumes the tap without
                // calling the superclass.
                String filelocation = getFilesDir() + "/" + AppConstants.FILE_NAME;
                File requestFile = new File(filelocation);
                if (requestFile.exists()) {
                    AppUtils.shareLogs(getApplicationContext());
                } else {
                    Toast.makeText(this, getString(R.string.no_bureport_found),
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlDeveloper:
            // The tag, not the panel's visibility, decides the toggle: EXPAND means the panel is
            // open, so a tap closes it, swaps the icon and flips the tag back.
            case R.id.imgHelp: {
                if (mImgHelpDeveloper.getTag().equals(EXPAND)) {
                    mllDeveloper.setVisibility(View.GONE);
                    mImgHelpDeveloper.setImageResource(R.drawable.expander_open_holo_light);
                    mImgHelpDeveloper.setTag(COLLAPSE);
                } else {
                    mllDeveloper.setVisibility(View.VISIBLE);
                    mImgHelpDeveloper.setImageResource(R.drawable.expander_close_holo_light);
                    mImgHelpDeveloper.setTag(EXPAND);
                }
                break;
            }
            case R.id.btnLaunchDeveloper:
            case R.id.btnLaunchDebugging:
            // All three launch buttons open the same system development settings screen;
            // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
            case R.id.btnLaunchBugreport: {
                startActivity(new Intent(Intent.ACTION_MAIN)
                        .setComponent(new ComponentName(
                                "com.android.settings",
                                "com.android.settings.DevelopmentSettings"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                break;
            }
            case R.id.rlDebugging:
            case R.id.imgHelpDebugging: {
                if (mImgHelpDebugging.getTag().equals(EXPAND)) {
                    mllDebugging.setVisibility(View.GONE);
                    mImgHelpDebugging.setImageResource(R.drawable.expander_open_holo_light);
                    mImgHelpDebugging.setTag(COLLAPSE);
                } else {
                    mllDebugging.setVisibility(View.VISIBLE);
                    mImgHelpDebugging.setImageResource(R.drawable.expander_close_holo_light);
                    mImgHelpDebugging.setTag(EXPAND);
                }
                break;
            }
            case R.id.rlBugreport:
            case R.id.imgHelpBugReport: {
                if (mImgHelpBugreport.getTag().equals(EXPAND)) {
                    mllBugreport.setVisibility(View.GONE);
                    mImgHelpBugreport.setImageResource(R.drawable.expander_open_holo_light);
                    mImgHelpBugreport.setTag(COLLAPSE);
                } else {
                    mllBugreport.setVisibility(View.VISIBLE);
                    mImgHelpBugreport.setImageResource(R.drawable.expander_close_holo_light);
                    mImgHelpBugreport.setTag(EXPAND);
                }
                break;
            }
            case R.id.rlShare:
            case R.id.imgHelpBugShare: {
                if (mImgHelpShare.getTag().equals(EXPAND)) {
                    mllShare.setVisibility(View.GONE);
                    mImgHelpShare.setImageResource(R.drawable.expander_open_holo_light);
                    mImgHelpShare.setTag(COLLAPSE);
                } else {
                    mllShare.setVisibility(View.VISIBLE);
                    mImgHelpShare.setImageResource(R.drawable.expander_close_holo_light);
                    mImgHelpShare.setTag(EXPAND);
                    // After opening the last panel, waits 400 ms so the layout can grow, then
                    // scrolls past the bottom by 10 px so the new panel is fully in view.
                    mRootScrollView.postDelayed(new Runnable() {

                        public void run() {
                            mRootScrollView.smoothScrollTo(0, mRootScrollView.getBottom() + 10);
                        }
                    }, 400L);
                }
                break;
            }
            // Sends ACTION_STOP to RecordService through startService first, switches to the
            // saved-video panel and refreshes its size, then ends the service with stopService.
            case R.id.btStop:
                Intent intent = new Intent(RecordService.ACTION_STOP);
                intent.setClass(this, RecordService.class);
                startService(intent);
                mRecordLayout.setVisibility(View.GONE);
                mVideoLayout.setVisibility(View.VISIBLE);
                mFileSize.setText(getString(R.string.file_size) + AppUtils.getVideoFileSize(
                        getApplicationContext()));
                stopService(new Intent(this, RecordService.class));
                break;
            case R.id.play:
                Intent previewIntent = new Intent(this, VideoPreviewActivity.class);
                // The extra tells VideoPreviewActivity that it was opened from this screen.
                previewIntent.putExtra(AppConstants.INTENT_EXTRA_IS_FROM_MAIN_ACTIVITY, true);
                startActivity(previewIntent);
                break;
            case R.id.btrecord:
                // Asks the user for screen-capture permission; the answer arrives in
                // onActivityResult under PERMISSION_CODE.
                startActivityForResult(mProjectionManager.createScreenCaptureIntent(),
                        PERMISSION_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * Prompt that cannot be dismissed without a choice: yes asks for screen-capture permission,
     * and no just closes it.
     */
    private void showRecordingDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.app_name));
        alertDialogBuilder.setMessage(getString(R.string.take_logs))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                startActivityForResult(mProjectionManager.createScreenCaptureIntent(),
                                        PERMISSION_CODE);
                            }
                        })
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        // The button views exist only after show(), so they are colored afterwards; button1 and
        // button2 are the positive and negative buttons.
        alertDialog.show();
        ((Button) alertDialog.findViewById(android.R.id.button1))
                .setTextColor(getResources().getColor(R.color.button_color));
        ((Button) alertDialog.findViewById(android.R.id.button2))
                .setTextColor(getResources().getColor(R.color.button_color));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_CODE:
                // A denied or cancelled request only shows a toast and leaves this screen open.
                if (resultCode != Activity.RESULT_OK) {
                    Toast.makeText(this, getString(R.string.denied_permission),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // This screen closes and RecordService is started with ACTION_FOREGROUND, carrying
                // the permission result Intent under INTENT_EXTRA_DATA.
                finish();
                Intent startRecordIntent =
                        new Intent(RecordService.ACTION_FOREGROUND);
                startRecordIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startRecordIntent.putExtra(AppConstants.INTENT_EXTRA_DATA, data);
                startRecordIntent.setClass(this, RecordService.class);
                this.startService(startRecordIntent);
                break;

            default:
                Slog.e(TAG, "Unknown request code: " + requestCode);
        }
    }

    @Override
    public void onStarted() {
        // runOnUiThread makes the view changes on the main thread whatever thread RecordHelper
        // calls from; it runs at once if already on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVideoLayout.setVisibility(View.GONE);
                mRecordLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onError(RECORD_ERROR error) {
    }

    @Override
    public void onStopped() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The video panel is shown only if a saved file exists; otherwise both panels stay
                // hidden.
                mRecordLayout.setVisibility(View.GONE);
                if (AppUtils.isVideoFileExists(getApplicationContext())) {
                    mVideoLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onRunning(final long size) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Integer division runs first, so the size is cut to whole KB before dividing by
                // 1024.0: 3,500,000 bytes gives 3417, then 3.3369, shown as "3.34 MB". The "#.##"
                // pattern drops trailing zeros, so 2.50 shows as "2.5", and anything under 1024
                // bytes shows as "0".
                double sizeinMB = size / 1024 / 1024.0;
                DecimalFormat df = new DecimalFormat("#.##");
                String fileSize = (df.format(sizeinMB)) + " MB";
                mFileSizeRecord.setText(getString(R.string.file_size) + fileSize);
            }
        });
    }

    @Override
    public void onMaxSizeReached() {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // commit() writes synchronously, so the flag is stored before any later share reads it.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(AppConstants.ATTACH_VIDEO, isChecked);
        editor.commit();
    }
}
