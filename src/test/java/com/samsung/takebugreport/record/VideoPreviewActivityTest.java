/*
 * Robolectric tests of the screen that plays the recorded video and offers to proceed to the main
 * screen or to retry the recording. Each test first writes a 1.5 MB video file. The preview is
 * reached either from the completion notification's activity stack or from the main screen's play
 * button, and it shows different controls for each.
 */
package com.samsung.takebugreport.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;

import com.samsung.takebugreport.AppUtils;
import com.samsung.takebugreport.MainActivity;
import com.samsung.takebugreport.MainActivityTest;
import com.samsung.takebugreport.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void recorded() throws Exception {
        try (FileOutputStream out = new FileOutputStream(AppUtils.getVideoFile(app))) {
            // 3 * 1024 * 1024 / 2 is 1572864 bytes, which the size label shows as 1.5 MB.
            out.write(new byte[3 * 1024 * 1024 / 2]);
        }
    }

    private static void assertPlaysTheRecording(VideoPreviewActivity preview) {
        ShadowVideoView video = shadowOf((VideoView) preview.findViewById(R.id.videoview));
        // The video view must point at the recording file and be started.
        assertEquals(AppUtils.getVideoFile(preview).getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(preview.getString(R.string.file_size) + "1.5 MB",
                ((TextView) preview.findViewById(R.id.txtSize)).getText().toString());
    }

    @Test
    public void previewFromTheNotificationPlaysAndProceeds() {
        // A stop command sent to a fresh service is enough to post the completion notification; no
        // recording is needed.
        RecordService service = Robolectric.buildService(RecordService.class).create()
                .withIntent(new Intent(RecordService.ACTION_STOP)).startCommand(0, 1).get();
        Notification done = shadowOf(service).getLastForegroundNotification();
        // The content intent opens a stack of activities, with the main screen at the bottom and
        // the preview on top.
        Intent[] stack = shadowOf(done.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class,
                stack[stack.length - 1]).setup().get();
        assertPlaysTheRecording(preview);
        // Opening the preview stops the service.
        assertEquals(RecordService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        preview.findViewById(R.id.proceed).performClick();
        Intent main = shadowOf(preview).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Proceed opens the main screen without its prompt and closes the preview.
        assertFalse(main.getBooleanExtra("show_dilaog", true));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void previewFromTheMainScreenRetriesTheRecording() {
        MainActivity main = MainActivityTest.launch();
        ((CheckBox) main.findViewById(R.id.cbVideoLog)).setChecked(false);
        main.findViewById(R.id.play).performClick();
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertPlaysTheRecording(preview);
        // When opened from the main screen, the preview hides Proceed and offers up navigation
        // back to the main screen.
        assertEquals(View.GONE, preview.findViewById(R.id.proceed).getVisibility());
        assertTrue((preview.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(MainActivity.class.getName(),
                preview.getSupportParentActivityIntent().getComponent().getClassName());

        preview.findViewById(R.id.retry).performClick();
        // Retry saves the box as ticked again, as a fresh main screen shows, and asks for capture
        // consent.
        assertTrue(((CheckBox) MainActivityTest.launch().findViewById(R.id.cbVideoLog)).isChecked());
        Intent request = shadowOf(preview).getNextStartedActivityForResult().intent;
        // A cancelled consent leaves the preview open.
        shadowOf(preview).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(preview.isFinishing());

        preview.findViewById(R.id.retry).performClick();
        request = shadowOf(preview).getNextStartedActivityForResult().intent;
        Intent consent = new Intent();
        shadowOf(preview).receiveResult(request, Activity.RESULT_OK, consent);
        // A granted consent starts the service in foreground mode with the same consent intent,
        // then starts an activity with exit set to true and closes the preview.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.ACTION_FOREGROUND, start.getAction());
        assertTrue(consent == start.getParcelableExtra("data"));
        assertTrue(shadowOf(preview).getNextStartedActivity().getBooleanExtra("exit", false));
        assertTrue(preview.isFinishing());
    }
}
