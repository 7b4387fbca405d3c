/*
 * Robolectric tests that drive the main screen through launch, which resolves the package's
 * launcher intent so the manifest entry is checked too, then read its views, started intents and
 * dialogs. Secure settings and shared preferences written in a test stay for that test's later
 * launches, so a test can change a setting, launch again and see the screen rebuilt from it. The
 * helpers image, visibility and text each read one view by id from a launched activity.
 */
package com.samsung.takebugreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the main screen the way the launcher does, from the manifest's MAIN/LAUNCHER entry. */
    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // This is null if the manifest declares no launcher activity for the package, and the next
        // line then fails.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start, post-create and resume, so the returned screen has read the
        // settings and shown its first dialog.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static int image(MainActivity activity, int id) {
        // Drawables can't be compared by equality, so this compares the resource id the drawable
        // was inflated from, such as R.drawable.check.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenFollowsDeveloperOptionsAndUsbDebugging() {
        // With both secure settings unset, step one shows its warning and launch button, while
        // step two and the bug report button stay hidden or disabled.
        MainActivity activity = launch();
        assertEquals(R.drawable.warning, image(activity, R.id.imgDeveloperOption));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnLaunchDeveloper));
        assertEquals(View.GONE, visibility(activity, R.id.btnLaunchDebugging));
        assertEquals(app.getString(R.string.please_complete_step1_first), text(activity, R.id.txtDebuggingStatus));
        assertFalse(activity.findViewById(R.id.txtEnableDebugging).isEnabled());
        assertEquals(View.GONE, visibility(activity, R.id.btnLaunchBugreport));

        // Each stage writes one secure setting and then launches a fresh screen, because the
        // screen reads the settings when it is built.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1);
        activity = launch();
        assertEquals(R.drawable.check, image(activity, R.id.imgDeveloperOption));
        assertEquals(View.GONE, visibility(activity, R.id.btnLaunchDeveloper));
        assertEquals(app.getString(R.string.developer_options_enabled), text(activity, R.id.txtDeveloperStatus));
        assertEquals(R.drawable.warning, image(activity, R.id.imgDebuggingOption));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnLaunchDebugging));
        assertEquals(app.getString(R.string.please_complete_previous_steps), text(activity, R.id.txtBugreportStatus));
        assertFalse(activity.findViewById(R.id.txtShare).isEnabled());

        // With both steps done, the bug report button appears and its status line goes away.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        activity = launch();
        assertEquals(R.drawable.check, image(activity, R.id.imgDebuggingOption));
        assertEquals(View.GONE, visibility(activity, R.id.btnLaunchDebugging));
        assertEquals(app.getString(R.string.usb_enabled), text(activity, R.id.txtDebuggingStatus));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnLaunchBugreport));
        assertTrue(activity.findViewById(R.id.btnLaunchBugreport).isEnabled());
        assertEquals(View.GONE, visibility(activity, R.id.txtBugreportStatus));
        assertTrue(activity.findViewById(R.id.txtShare).isEnabled());
    }

    @Test
    public void stepRowAndHelpIconToggleTheDetailPanel() {
        MainActivity activity = launch();
        // Clicking the row opens the detail panel and switches the help icon to its close image;
        // clicking the icon then closes the panel again.
        activity.findViewById(R.id.rlDebugging).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.llDebuggingDetail));
        assertEquals(R.drawable.expander_close_holo_light, image(activity, R.id.imgHelpDebugging));
        activity.findViewById(R.id.imgHelpDebugging).performClick();
        assertEquals(View.GONE, visibility(activity, R.id.llDebuggingDetail));
        assertEquals(R.drawable.expander_open_holo_light, image(activity, R.id.imgHelpDebugging));
    }

    @Test
    public void launchButtonOpensDevelopmentSettings() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnLaunchDeveloper).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.settings.DevelopmentSettings", started.getComponent().getClassName());
        // The new-task flag lets the settings screen start outside the app's task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void settingsScreenTurnsOffTheRecordingPrompt() {
        MainActivity activity = launch();
        // The recording prompt shows on each launch while its preference is on.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        CheckBoxPreference showDialog = (CheckBoxPreference) settings.findPreference(
                app.getString(R.string.pref_key_show_dialog));
        // performClick toggles the check box and saves the new value under the preference key that
        // the main screen reads.
        showDialog.performClick(settings.getPreferenceScreen());

        // The latest dialog is cleared first, so a null afterwards proves the new launch showed no
        // dialog.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void attachVideoBoxKeepsItsStateAcrossRestarts() {
        CheckBox box = (CheckBox) launch().findViewById(R.id.cbVideoLog);
        // The box starts ticked; one click unticks it, and a second launch reads that saved state
        // back.
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(((CheckBox) launch().findViewById(R.id.cbVideoLog)).isChecked());
    }
}
