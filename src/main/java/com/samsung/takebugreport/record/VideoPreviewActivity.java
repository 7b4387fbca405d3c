/*
 * Plays back the recorded video from the app's private files directory and shows its current size.
 * It offers Retry, which requests fresh screen-capture consent and passes it to RecordService as a
 * FOREGROUND command, and Proceed, which returns to MainActivity. The launching intent decides the
 * controls: from MainActivity, Proceed is hidden and up navigation shown. When opened from the
 * completion notification's content, it stops RecordService on resume.
 */
package com.samsung.takebugreport.record;

import android.content.Intent;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.samsung.takebugreport.AppConstants;
import com.samsung.takebugreport.AppUtils;
import com.samsung.takebugreport.MainActivity;
import com.samsung.takebugreport.R;
import com.samsung.takebugreport.Slog;

public class VideoPreviewActivity extends ActionBarActivity implements View.OnClickListener {

    private static final String TAG = VideoPreviewActivity.class.getSimpleName();
    private static final int REQUEST_CODE = 1;

    private TextView mFileSize;
    private MediaProjectionManager mProjectionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_preview);

        Button retry = (Button) findViewById(R.id.retry);
        retry.setOnClickListener(this);

        Button proceed = (Button) findViewById(R.id.proceed);
        proceed.setOnClickListener(this);

        mFileSize = (TextView) findViewById(R.id.txtSize);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        final boolean isFromMainActivity = getIntent().getBooleanExtra(AppConstants.INTENT_EXTRA_IS_FROM_MAIN_ACTIVITY, false);
        if (isFromMainActivity) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            proceed.setVisibility(View.GONE);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            proceed.setVisibility(View.VISIBLE);
        }
        mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        String targetDir = getApplicationContext().getFilesDir() + "/" + AppConstants.DIR_NAME;
        String srcPath = targetDir + "/" + AppConstants.VIDEO_FILE_NAME;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        VideoView vv = (VideoView) findViewById(R.id.videoview);
        vv.setVideoPath(srcPath);
        vv.setMediaController(new MediaController(this));
        vv.requestFocus();
        vv.setLayoutParams(params);
        // Playback starts at once with a MediaController, filling the parent in both dimensions.
        vv.start();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Refreshed on every resume, so the size stays current after returning from another
        // screen.
        mFileSize.setText(getString(R.string.file_size) + AppUtils.getVideoFileSize(getApplicationContext()));
        final boolean isFromNotification = getIntent().getBooleanExtra(getString(R.string.FROM_NOTIFICATION), false);
        if (isFromNotification) {
            // FROM_NOTIFICATION is only set on the completion notification's content intent;
            // opening the preview that way ends the foreground service and its notification.
            stopService(new Intent(this, RecordService.class));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.proceed:
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra(AppConstants.SHOW_DIALOG, false);
                // CLEAR_TOP brings an existing MainActivity forward and drops activities above it;
                // SHOW_DIALOG false is passed the same way as from the notification's Proceed
                // action.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.retry:

                AppUtils.setCheckBoxState(true, getApplicationContext());
                // The consent result comes back through onActivityResult with REQUEST_CODE.
                startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Slog.d(TAG, "onActivityResult");
        switch (requestCode) {

            case REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Forwards the approved consent "data" to RecordService, whose countdown later
                    // turns it into a MediaProjection.
                    final Intent i = new Intent(RecordService.ACTION_FOREGROUND);
                    i.putExtra(AppConstants.INTENT_EXTRA_DATA, data);
                    i.setClass(this, RecordService.class);
                    startService(i);

                    // Brings MainActivity to the top with EXIT_ACTIVITY set to true.
                    Intent killMainActivity = new Intent(this, MainActivity.class);
                    killMainActivity.putExtra(AppConstants.EXIT_ACTIVITY, true);
                    killMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(killMainActivity);
                } else {
                    // A cancelled consent returns before finish, so the preview stays open for
                    // another attempt; results for other request codes skip the switch and still
                    // finish.
                    return;
                }
        }
        finish();
    }
}
