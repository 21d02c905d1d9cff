/*
 * Checks the compress action of the videos list. openVideos builds MainActivity with all
 * permissions and overlays allowed, then takes the videos tab's MediaList from the pager adapter.
 * The first test confirms a compress and, while work is under way, inspects the progress dialog,
 * wake lock, pending output row, floating-widget preference and service start commands. It then
 * waits on saveTask and checks the cleanup after the transcoder fails. The second test calls
 * finishSave directly on a pending row to check that the row gets published.
 */
package com.ralroza.screenrecorder.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.activity.LaunchTest;
import com.ralroza.screenrecorder.activity.MainActivity;
import com.ralroza.screenrecorder.activity.VideoCutterTest;
import com.ralroza.screenrecorder.model.MediaDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import app.recorder.PrefsManager;
import app.recorder.ui.FragmentTabAdapter;
import app.recorder.ui.ProgressDialogHelper;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaList openVideos() {
        LaunchTest.grantAll(app);
        // With the overlay allowed, the floating widget stays on until a save hides it.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Adapter item 0 is the videos tab.
        return (MediaList) ((FragmentTabAdapter) main.viewPager.getAdapter()).getItem(0);
    }

    /**
     * The extra_command of every service start so far, in order.
     */
    private List<Integer> serviceCommands() {
        List<Integer> commands = new ArrayList<>();
        // Draining empties the shadow's queue, so each call returns only the starts made since the
        // previous call; a start without the extra reads as -1.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            commands.add(i.getIntExtra("extra_command", -1));
        return commands;
    }

    private boolean floatingShown() {
        // Reads the show-floating-button preference, which counts as true when unset.
        return PrefsManager.getInstance(app).getBoolean(app.getString(R.string.key_show_floating_button), true);
    }

    @Test
    public void compressShowsProgressAndRemovesOutputWhenTranscoderFails() throws Exception {
        MediaDetail source = VideoCutterTest.addVideo(app);
        MediaList videos = openVideos();
        // Discards the service starts made while the activity opened, so later checks see only
        // those made by the save.
        serviceCommands();
        PopupMenu menu = new PopupMenu(videos.activity, videos.recyclerView);
        menu.inflate(R.menu.media_options);
        // The item comes from an inflated media_options menu, so it carries the real
        // action_compress id.
        videos.onMenuItemClicked(source, menu.getMenu().findItem(R.id.action_compress));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("clip_compressed", ((EditText) rename.findViewById(R.id.et_file_name)).getText().toString());
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The dialog is up against the source's length, the floating widget is hidden, and the
        // output waits as a pending row.
        VideoCutterTest.runUntilShown();
        ProgressDialogHelper dialog = videos.progressDialog;
        assertTrue(dialog.isShowing());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Confirming the save starts the service exactly once, with command 4, and turns the
        // floating preference off.
        assertEquals(List.of(4), serviceCommands());
        assertFalse(floatingShown());
        assertEquals(1, VideoCutterTest.pendingFlag(app, "clip_compressed.mp4"));
        // The time text shows elapsed over source length: a fraction of 0.25 of 20 s gives
        // 00:05/00:20 and 25%.
        assertEquals("00:00/00:20", dialog.timeText.getText().toString());
        dialog.setProgressFraction(0.25);
        assertEquals("25%", dialog.percentText.getText().toString());
        assertEquals("00:05/00:20", dialog.timeText.getText().toString());

        // Resizing needs a video codec the host lacks, so the transcoder fails.
        try {
            // get() blocks until the background save ends; the transcoder's failure comes back
            // wrapped in ExecutionException.
            videos.saveTask.get();
        } catch (ExecutionException expected) {
            // reported to the listener as well
        }
        // Runs the failure handling posted to the main thread: a toast, the dialog dismissed, the
        // pending row removed, the wake lock released, command 5 sent and the preference restored.
        idle();
        assertEquals(app.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals(-1, VideoCutterTest.pendingFlag(app, "clip_compressed.mp4"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(List.of(5), serviceCommands());
        assertTrue(floatingShown());
    }

    @Test
    public void finishedCompressionPublishesOutput() {
        MediaList videos = openVideos();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip_compressed.mp4");
        // The row is inserted as pending so that finishSave's publishing shows as IS_PENDING going
        // from 1 to 0.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

        // What the transcoder's completion calls on a device.
        videos.finishSave(new MediaDetail(Long.parseLong(uri.getLastPathSegment()), "clip_compressed.mp4", "", 0, 0, 0));
        idle();
        assertEquals(0, VideoCutterTest.pendingFlag(app, "clip_compressed.mp4"));
        assertEquals(app.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
    }
}
