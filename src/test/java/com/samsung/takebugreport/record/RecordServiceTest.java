/*
 * Robolectric tests of screen recording, from the main screen's prompt and capture consent,
 * through the foreground service's countdown overlay and the encoding into the video file, to the
 * notifications that stop, preview, proceed or record again. A listener on the shared RecordHelper
 * singleton collects errors. Every test ends by stopping the helper and waiting until its muxer is
 * released, so no recording thread outlives a test. record starts the service the way the prompt
 * does, then drives the countdown, which runs on its own looper with delayed messages, by moving
 * the system clock to each message. waitFor is also used by other tests; it polls and idles the
 * main looper between checks.
 */
package com.samsung.takebugreport.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.samsung.takebugreport.AppUtils;
import com.samsung.takebugreport.MainActivity;
import com.samsung.takebugreport.MainActivityTest;
import com.samsung.takebugreport.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service and the tests share one helper instance, so its state carries from test to test
     * unless it is reset.
     */
    private final RecordHelper helper = RecordHelper.getInstance();
    private final List<RecordListener.RECORD_ERROR> errors = new ArrayList<>();

    @Before
    public void watchErrors() {
        // The listener list is static, so without this, listeners from earlier tests would pile up
        // and keep reporting into old lists.
        ReflectionHelpers.<List<?>>getStaticField(RecordHelper.class, "mListListeners").clear();
        helper.addListener(new RecordListener() {
            public void onStarted() {}
            public void onRunning(long size) {}
            public void onStopped() {}
            // Only errors are kept; tests expect the list to stay empty unless they force a
            // failure.
            public void onError(RECORD_ERROR code) { errors.add(code); }
            public void onMaxSizeReached() {}
        });
    }

    @After
    public void endRecording() {
        // Stopping is called even when nothing is recording, because the wait below still needs
        // the muxer to be null.
        helper.stopRecording();
        waitFor(this::finished);
        // Clears the shared timer flag so it doesn't carry into the next test.
        AppUtils.setTimerRunning(false);
        // Drops the encoder that sizeLimitEndsTheRecording registers, so later tests use the
        // default codec.
        ShadowMediaCodec.clearCodecs();
    }

    /** Polls the condition for up to 10 seconds, running the main looper between polls. */
    public static void waitFor(BooleanSupplier condition) {
        // 1000 rounds of 10 ms give the 10 seconds; the condition is checked before each idle, so
        // a condition that already holds costs no wait.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more, so a timeout fails with an assertion instead of
        // returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** The recording thread has released the encoder and finished the file. */
    private boolean finished() {
        // The private field is read by reflection because the helper exposes no finished state.
        return ReflectionHelpers.getField(helper, "mMuxer") == null;
    }

    private static String overlay(Context service) {
        // The overlay is a window added through the service's window manager and is found by the
        // timer view inside it; null means no overlay is showing.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            TextView timer = view.findViewById(R.id.tvTimer);
            if (timer != null) {
                return timer.getText().toString();
            }
        }
        return null;
    }

    /** Answers Yes on the main screen's prompt and grants the capture consent. */
    private Intent grantFromPrompt(MainActivity activity) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The request must be the platform's screen capture consent screen.
        assertEquals(activity.getSystemService(android.media.projection.MediaProjectionManager.class)
                .createScreenCaptureIntent().getComponent(), request.getComponent());
        Intent consent = new Intent();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, consent);
        // Granting consent closes the main screen and starts the service in foreground mode.
        assertTrue(activity.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.ACTION_FOREGROUND, start.getAction());
        assertEquals(RecordService.class.getName(), start.getComponent().getClassName());
        // The check is by identity, so the service must be handed the same consent intent object
        // that the result carried.
        assertTrue(consent == start.getParcelableExtra("data"));
        return start;
    }

    /** Starts the service as the prompt does and lets the countdown run to the recording. */
    private ServiceController<RecordService> record() {
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class,
                grantFromPrompt(MainActivityTest.launch())).create().startCommand(0, 1);
        countDown(service.get(), helper::isScreenRecording);
        // Waiting for a non-empty file makes sure encoded output has been written before the test
        // goes on.
        waitFor(() -> AppUtils.getVideoFile(app).length() > 0);
        return service;
    }

    /**
     * Moves the clock to each of the countdown's ticks once its thread has set it, noting each digit
     * that the overlay shows, until the condition holds.
     */
    private void countDown(RecordService service, BooleanSupplier until) {
        List<String> shown = new ArrayList<>();
        waitFor(() -> {
            String digit = overlay(service);
            // A digit is noted only when it differs from the last one noted, so several polls
            // during the same tick don't repeat it; polls that see 3, 3, 2, 1 note 3, 2, 1.
            if (digit != null && (shown.isEmpty() || !digit.equals(shown.get(shown.size() - 1)))) {
                shown.add(digit);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                Message next;
                // The head message is read under the queue's lock, which MessageQueue takes on
                // itself when it adds messages.
                synchronized (looper.getQueue()) {
                    next = ReflectionHelpers.getField(looper.getQueue(), "mMessages");
                }
                long now = SystemClock.uptimeMillis();
                // Only loopers other than the main one are moved forward, which makes the
                // countdown's delayed message due at once; a head message due at 1000 when the
                // clock reads 400 moves the clock by 600.
                if (looper != Looper.getMainLooper() && next != null && next.getWhen() > now) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(next.getWhen() - now));
                }
            }
            return until.getAsBoolean();
        });
        // Each of the three ticks must have been seen exactly once and in order, and the overlay
        // must be gone once recording starts.
        assertEquals(List.of("3", "2", "1"), shown);
        assertNull(overlay(service));
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(RecordService.NOTIFICATION_ID);
    }

    /** The size in the ongoing notification, once the first size has replaced its opening text. */
    private double notifiedMegabytes() {
        String text = notification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        // Returns -1 until the text has the form "Recording: <n> MB"; "Recording: 1.25 MB" splits
        // on spaces into Recording:, 1.25 and MB, which gives 1.25.
        return text.matches("Recording: [\\d.]+ MB") ? Double.parseDouble(text.split(" ")[1]) : -1;
    }

    /** Presses Record on the completion notification and lets the countdown run to the recording. */
    private void recordAgain(RecordService service) throws Exception {
        // The third action is Record, going by the order that assertCompleted checks on the
        // completion notification.
        shadowOf(service).getLastForegroundNotification().actions[2].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        countDown(service, helper::isScreenRecording);
        waitFor(() -> AppUtils.getVideoFile(app).length() > 0);
    }

    private void stopFromTheNotification(RecordService service) throws Exception {
        // The first action of the ongoing notification ends the recording, and the completion
        // state is checked after it.
        notification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertCompleted(service);
    }

    private void assertCompleted(RecordService service) {
        waitFor(this::finished);
        assertFalse(helper.isScreenRecording());
        assertTrue(AppUtils.getVideoFile(app).length() > 0);
        // The completion notification takes the ongoing one's place as the foreground
        // notification, with Preview, Proceed and Record in that order.
        Notification done = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.recording_complete), done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, done.actions.length);
        assertEquals(app.getString(R.string.preview), done.actions[0].title);
        assertEquals(app.getString(R.string.proceed), done.actions[1].title);
        assertEquals(app.getString(R.string.record), done.actions[2].title);
        // Any error reported during the recording fails the test here.
        assertTrue(errors.isEmpty());
    }

    @Test
    public void promptNoClosesItAndADeniedConsentShowsTheToast() {
        MainActivity activity = MainActivityTest.launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // No only closes the prompt; recording can still be started from the record button.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());

        activity.findViewById(R.id.btrecord).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // A cancelled consent shows the denied toast and leaves the main screen open without
        // starting the service.
        assertEquals(app.getString(R.string.denied_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void recordsWithTheSettingsAndShowsTheGrowingSize() {
        // commit writes at once, so the service reads these values when it builds its options.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_resolution), "1280*720")
                .putString(app.getString(R.string.pref_key_delay), "500").commit();
        RecordService service = record().get();
        Display display = null;
        for (Display each : app.getSystemService(DisplayManager.class).getDisplays()) {
            // The recording's virtual display is found by its name; if no display matches, display
            // stays null and the lines below fail.
            if ("takebugreport".equals(each.getName())) {
                display = each;
            }
        }
        Point size = new Point();
        display.getRealSize(size);
        // The resolution string is height*width, so 1280*720 gives a display 720 wide and 1280
        // high.
        assertEquals(new Point(720, 1280), size);

        // The size appears only after the first update replaces the opening text, and a later
        // update must show a larger size, which proves the file grows.
        waitFor(() -> notifiedMegabytes() > 0);
        double first = notifiedMegabytes();
        waitFor(() -> notifiedMegabytes() > first);
    }

    @Test
    public void mainScreenStopEndsTheRecordingAndShowsThePlayback() throws Exception {
        ServiceController<RecordService> service = record();
        MainActivity main = MainActivityTest.launch();
        // While the service records, the main screen shows the recording panel with a size label
        // that ends in MB.
        waitFor(() -> ((TextView) main.findViewById(R.id.txtFileSizeRecord)).getText().toString().endsWith("MB"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.recordingLayout).getVisibility());

        main.findViewById(R.id.btStop).performClick();
        // Robolectric records the stop intent without delivering it, so the test hands it to the
        // service as start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertCompleted(service.get());
        // Once complete, the service stops itself, and the main screen swaps the recording panel
        // for the playback panel with the file size.
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, main.findViewById(R.id.recordingLayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.videoLayout).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.txtFileSize)).getText().toString()
                .startsWith(app.getString(R.string.file_size)));

        // Record on the completion notification still has the consent that the stop command lacks.
        recordAgain(service.get());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void anOutputThatCannotBeWrittenReportsTheErrorAndRecordsNothing() {
        MainActivity main = MainActivityTest.launch();
        // A folder that can't be deleted stands where the recording goes.
        assertTrue(new File(AppUtils.getVideoFile(app), "in_the_way").mkdirs());
        RecordService service = Robolectric.buildService(RecordService.class,
                grantFromPrompt(main)).create().startCommand(0, 1).get();
        // Waits until the helper has reported the I/O error and released its encoder, then checks
        // that no recording is running.
        countDown(service, () -> errors.contains(RecordListener.RECORD_ERROR.IOEXCEPTION)
                && ReflectionHelpers.getField(helper, "mEncoder") == null);
        assertFalse(helper.isScreenRecording());
    }

    @Test
    public void screenOffEndsTheRecording() {
        RecordService service = record().get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertCompleted(service);
    }

    @Test
    public void sizeLimitEndsTheRecording() {
        // A pass-through encoder with 1 MiB buffers copies each input to its output, so the file
        // grows fast enough to reach the size limit.
        ShadowMediaCodec.addEncoder("video/mp4v-es",
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        RecordService service = record().get();
        waitFor(() -> !helper.isScreenRecording());
        // The limit ends the recording without any stop command and shows a toast that names 20 as
        // the size.
        assertEquals(app.getString(R.string.max_size, 20), ShadowToast.getTextOfLatestToast());
        assertCompleted(service);
        assertTrue(AppUtils.getVideoFile(app).length() > 20471520L);
    }

    @Test
    public void notificationStopThenRecordPreviewAndProceed() throws Exception {
        RecordService service = record().get();
        stopFromTheNotification(service);
        // The actions of the first completion notification are kept, to be pressed after a second
        // recording.
        Notification.Action[] actions = shadowOf(service).getLastForegroundNotification().actions;

        recordAgain(service);
        stopFromTheNotification(service);

        // Preview and Proceed each stop the service; Robolectric leaves it to the test, so both are
        // pressed on the same notification.
        actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Preview opens the preview screen and stops the service.
        assertTrue(shadowOf(service).isStoppedBySelf());

        actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent proceed = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), proceed.getComponent().getClassName());
        // Proceed opens the main screen over a cleared task, with show_dilaog set to false.
        assertFalse(proceed.getBooleanExtra("show_dilaog", true));
        assertTrue((proceed.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void notificationBroadcastsWithoutTheServiceTokenAreIgnored() {
        // The service is created without a start command, so no recording runs and no token has
        // been handed out.
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        String proceed = "com.samsung.takebugreport.record.RecordService.PROCEED";
        // One broadcast carries no token and the other a guessed one; neither may start an
        // activity or stop the service.
        app.sendBroadcast(new Intent(proceed).setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent(proceed).setPackage(app.getPackageName())
                .putExtra("com.samsung.takebugreport.record.RecordService.TOKEN", "guessed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void recordOptionsFollowEverySettingWithTheirFallback() {
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        // createRecordOptionsObj is private, so it is called by reflection after each settings
        // change.
        RecordOptions options = ReflectionHelpers.callInstanceMethod(service, "createRecordOptionsObj");
        // With no settings saved, the options fall back to 540 wide, 960 high and no delay.
        assertEquals(540, options.getWidth());
        assertEquals(960, options.getHeight());
        assertEquals(0, options.getDelay());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        for (String resolution : app.getResources().getStringArray(R.array.pref_resolution_values)) {
            settings.edit().putString(app.getString(R.string.pref_key_resolution), resolution).commit();
            options = ReflectionHelpers.callInstanceMethod(service, "createRecordOptionsObj");
            // Each listed resolution reads as height*width; 1280*720 gives height 1280 and width
            // 720.
            assertEquals(resolution, options.getHeight() + "*" + options.getWidth());
        }
        for (String delay : app.getResources().getStringArray(R.array.pref_delay_values)) {
            settings.edit().putString(app.getString(R.string.pref_key_delay), delay).commit();
            options = ReflectionHelpers.callInstanceMethod(service, "createRecordOptionsObj");
            // The delay value Normal maps to 0, and every other listed value is used as the number
            // itself.
            assertEquals(delay.equals("Normal") ? "0" : delay, String.valueOf(options.getDelay()));
        }
        // A resolution outside the listed values falls back to the default size.
        settings.edit().putString(app.getString(R.string.pref_key_resolution), "100*50").commit();
        options = ReflectionHelpers.callInstanceMethod(service, "createRecordOptionsObj");
        assertEquals(540, options.getWidth());
        assertEquals(960, options.getHeight());
    }
}
