/*
 * Robolectric tests of the flow that turns shared bug report streams into one zip in the files
 * folder and offers it through a chooser. share registers each stream with the shadow content
 * resolver and sends them all as a multiple-send intent resolved through the manifest. It then
 * waits for the activity to finish and returns the chooser it started, which assertSharesZip and
 * zipEntries check. The recording is added only when the video file holds data and the main
 * screen's box is ticked.
 */
package com.samsung.takebugreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.CheckBox;

import com.samsung.takebugreport.record.RecordServiceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ShareLogActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is where the zip is expected; it is shared through the app's FileProvider authority.
     */
    private final File zip = new File(app.getFilesDir(), "easy_bugreport.zip");

    /** FileProvider keeps the roots of the first test's files folder in a static cache. */
    @After
    public void forgetFileProviderRoots() {
        // Clearing the cache makes the next test build its roots from its own files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Sends the streams to the app the way a bug report is shared, and waits for the chooser. */
    private Intent share(String... names) throws Exception {
        ArrayList<Uri> streams = new ArrayList<>();
        for (String name : names) {
            Uri uri = Uri.parse("content://com.android.shell.documents/bugreport/" + name);
            // Each stream's content is its own name, so any zip entry can be matched to the stream
            // it came from.
            shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(name.getBytes()));
            streams.add(uri);
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/octet-stream")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        assertEquals(ShareLogActivity.class.getName(),
                app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        ShareLogActivity activity = Robolectric.buildActivity(ShareLogActivity.class, send).setup().get();
        // The zip is built while the activity runs, so the test polls until the activity finishes
        // before reading the chooser.
        RecordServiceTest.waitFor(activity::isFinishing);
        return shadowOf(app).getNextStartedActivity();
    }

    static void assertSharesZip(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser's inner send intent carries the zip's content URI rather than a file path,
        // with a read grant so the chosen app can open it.
        assertEquals(Uri.parse("content://com.samsung.takebugreport/files/easy_bugreport.zip"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private List<String> zipEntries() throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    private static void record(Context context) throws Exception {
        // Writes 1000 zero bytes where the recording is kept, so the video file exists and is not
        // empty.
        try (FileOutputStream out = new FileOutputStream(AppUtils.getVideoFile(context))) {
            out.write(new byte[1000]);
        }
    }

    @Test
    public void zipsTheStreamsWithTheRecentRecordingAndShares() throws Exception {
        record(app);
        Intent chooser = share("bugreport.txt", "screenshot.png");
        assertSharesZip(chooser);
        // Entries keep the order of the streams, with the recording last, and the staging copies
        // under easy_bugreport are gone once the zip is made.
        assertEquals(List.of("bugreport.txt", "screenshot.png", "screenrecording.mp4"), zipEntries());
        assertFalse(new File(app.getFilesDir(), "easy_bugreport/bugreport.txt").exists());
    }

    @Test
    public void leavesTheRecordingOutWhenTheBoxIsUnticked() throws Exception {
        record(app);
        ((CheckBox) MainActivityTest.launch().findViewById(R.id.cbVideoLog)).setChecked(false);
        share("bugreport.txt");
        assertEquals(List.of("bugreport.txt"), zipEntries());
    }

    @Test
    public void skipsAStreamWhoseNameLeavesTheFolder() throws Exception {
        // The encoded slash is decoded in the last path segment, so the first name becomes
        // ../escape.txt; it is dropped, and nothing is written in the files folder above the
        // staging folder.
        share("..%2Fescape.txt", "bugreport.txt");
        assertEquals(List.of("bugreport.txt"), zipEntries());
        assertFalse(new File(app.getFilesDir(), "escape.txt").exists());
    }

    @Test
    public void shareLastLogsSharesTheZipOrSaysThereIsNone() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        shadowOf(activity).clickMenuItem(R.id.action_share_last_logs);
        assertEquals(app.getString(R.string.no_bureport_found), ShadowToast.getTextOfLatestToast());

        // An empty file is enough for the menu to find a zip and share it.
        new FileOutputStream(zip).close();
        shadowOf(activity).clickMenuItem(R.id.action_share_last_logs);
        assertSharesZip(shadowOf(app).getNextStartedActivity());
    }
}
