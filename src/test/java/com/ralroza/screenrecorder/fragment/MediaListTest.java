/*
 * Drives the media list fragments inside MainActivity in Robolectric. Rows are inserted with
 * MediaLoaderTest's helpers, and open builds the activity once per test and waits for the tab's
 * loadTask to clear. Other helpers reach rows, a row's popup menu, dialog buttons and stored
 * columns. The tests cover day grouping and reloads, the screenshots tab, the item menu,
 * multi-select share and system delete, and rename and delete on disk with SDK_INT set to 28.
 * ShadowDeleteRequest records the URIs passed to createDeleteRequest, and restoreRelease resets
 * SDK_INT after each test.
 */
package com.ralroza.screenrecorder.fragment;

import static app.recorder.MediaLoaderTest.at;
import static app.recorder.MediaLoaderTest.insert;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.activity.ImageCropper;
import com.ralroza.screenrecorder.activity.LaunchTest;
import com.ralroza.screenrecorder.activity.MainActivity;
import com.ralroza.screenrecorder.activity.VideoCutter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import app.recorder.MediaLoaderTest;
import app.recorder.MediaUtils;
import app.recorder.PrefsManager;
import app.recorder.ui.FragmentTabAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaListTest.ShadowDeleteRequest.class)
public class MediaListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String NAME = MediaStore.MediaColumns.DISPLAY_NAME;
    /**
     * Relative folder for video rows, so inserted rows land on the videos tab.
     */
    private final String videos = MediaUtils.getRelativeDirectory(app, true);
    /**
     * Captured before any test overrides SDK_INT, so restoreRelease can put it back.
     */
    private final int release = Build.VERSION.SDK_INT;
    private MainActivity activity;

    /** The host's store has no system delete request; this one keeps what it was asked. */
    @Implements(MediaStore.class)
    public static class ShadowDeleteRequest extends ShadowMediaStore {
        /**
         * Static, so it keeps the last request across tests; each test reads it right after
         * triggering a delete.
         */
        static Collection<Uri> asked;

        @Implementation
        protected static PendingIntent createDeleteRequest(ContentResolver resolver, Collection<Uri> uris) {
            asked = uris;
            // Returns a PendingIntent for a plain "delete" intent so the fragment has something to
            // start. The test then deletes the rows itself and delivers the result.
            return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("delete"), PendingIntent.FLAG_IMMUTABLE);
        }
    }

    @After
    public void restoreRelease() {
        // A test that sets SDK_INT to 28 would otherwise leak that value into later tests in the
        // same process.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", release);
    }

    /** The tab as MainActivity builds it, once its list is loaded. */
    private MediaList open(int tab) throws InterruptedException {
        // The activity is built only once, so later open calls in the same test switch tabs on the
        // same adapter.
        if (activity == null) {
            LaunchTest.grantAll(app);
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        MediaList list = (MediaList) ((FragmentTabAdapter) activity.viewPager.getAdapter()).getItem(tab);
        // A null loadTask is taken to mean the list has finished loading.
        MediaLoaderTest.await(() -> list.loadTask == null);
        return list;
    }

    private static View row(MediaList list, int position) {
        // Idling first lets the recycler lay out, so a holder exists at the position. Position 0
        // is the day header and 1 is the first media row.
        shadowOf(Looper.getMainLooper()).idle();
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Views and shares all go through a chooser; the intent wrapped inside it is returned.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Opens the row's menu and taps the entry; false when the menu has none such. */
    private boolean tapMenu(MediaList list, int title) {
        // Always opens the menu of position 1, the first media row under its header.
        row(list, 1).findViewById(R.id.iv_more).performClick();
        // The popup's content is a ListView of MenuItems, matched against the given title string.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (app.getString(title).equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.performItemClick(null, i, 0);
                return true;
            }
        }
        return false;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogText(int id) {
        return text(dialog().getWindow().getDecorView(), id);
    }

    private String started() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void action(MediaList list, int id) {
        list.actionMode.getMenu().performIdentifierAction(id, 0);
    }

    private String stored(Uri uri, String column) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            // Returns null when the URI no longer matches a row, which the delete checks rely on.
            return cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        }
    }

    @Test
    public void videosTabListsByDayAndReloadsOnPullAndOnStoreChange() throws Exception {
        MediaList list = open(0);
        assertEquals(View.VISIBLE, list.tvEmpty.getVisibility());

        // The expected 1.50 MB for 1,500,000 shows that sizes are displayed in units of 1,000,000.
        insert(videos, "clip.mp4", 65_000, 1_500_000, at(5, 10, 5));
        // A down at y 100, moves to 150 and 700, and an up at 700 make a pull long enough to start
        // a refresh; x stays at 100.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 150},
                {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}}) {
            list.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 100, step[1], 0));
        }
        // The pull is taken. The widget calls its listener when its spinner's view animation
        // ends, an end the host never reports, so the test makes that call.
        assertTrue(list.refreshLayout.isRefreshing());
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(list.refreshLayout, "mListener").onRefresh();
        MediaLoaderTest.await(() -> list.loadTask == null);
        assertEquals("Tuesday, 5 March 2024", text(row(list, 0), R.id.item_category));
        View row = row(list, 1);
        assertEquals(Arrays.asList("clip", "01:05", "1.50 MB", "10:05 AM"), Arrays.asList(text(row, R.id.tv_title),
                text(row, R.id.tv_duration), text(row, R.id.tv_size), text(row, R.id.tv_date)));

        Uri later = insert(videos, "later.mp4", 5_000, 10, at(6, 9, 0));
        // The change notification alone starts the reload. The newer day sorts first, so "later"
        // is row 1 and the count is two headers plus two videos.
        app.getContentResolver().notifyChange(later, null);
        MediaLoaderTest.await(() -> list.loadTask == null);
        assertEquals(4, list.adapter.getItemCount());
        assertEquals("later", text(row(list, 1), R.id.tv_title));
    }

    @Test
    public void screenshotsTabListsScreenshotsWithoutDurationAndCrops() throws Exception {
        insert(MediaUtils.getRelativeDirectory(app, false), "shot.jpg", 0, 2048, at(5, 10, 5));
        MediaList list = open(1);
        // One day header plus one screenshot row.
        assertEquals(2, list.adapter.getItemCount());
        assertEquals("shot", text(row(list, 1), R.id.tv_title));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tv_duration).getVisibility());
        // Screenshots have no compress entry, so the helper finds no matching title and returns
        // false.
        assertFalse(tapMenu(list, R.string.compress));
        assertTrue(tapMenu(list, R.string.crop));
        assertEquals(ImageCropper.class.getName(), started());
    }

    @Test
    public void itemMenuSharesCutsCompressesRenamesAndDeletes() throws Exception {
        Uri clip = insert(videos, "clip.mp4", 1000, 10, at(5, 10, 0));
        MediaList list = open(0);

        assertTrue(tapMenu(list, R.string.share));
        Intent share = chosen();
        assertEquals(clip, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("video/mp4", share.getType());

        assertTrue(tapMenu(list, R.string.cut));
        assertEquals(VideoCutter.class.getName(), started());

        assertTrue(tapMenu(list, R.string.compress));
        assertEquals("clip_compressed", dialogText(R.id.et_file_name));
        // Only the suggested name is checked; cancelling keeps a compression from starting.
        press(AlertDialog.BUTTON_NEGATIVE);

        tapMenu(list, R.string.rename);
        EditText name = dialog().findViewById(R.id.et_file_name);
        assertEquals("clip", name.getText().toString());
        // A blank name is refused inside the dialog with an error, and the dialog stays open.
        name.setText(" ");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        assertEquals(app.getString(R.string.msg_not_be_empty),
                ((TextInputLayout) dialog().findViewById(R.id.text_input_layout)).getError().toString());
        // Renaming to the current name closes the dialog and leaves the stored name unchanged.
        name.setText("clip");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        assertEquals("clip.mp4", stored(clip, NAME));

        tapMenu(list, R.string.rename);
        ((EditText) dialog().findViewById(R.id.et_file_name)).setText("holiday");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("holiday.mp4", stored(clip, NAME));

        // Another video has the name: refused, and the dialog stays.
        Uri taken = insert(videos, "taken.mp4", 1000, 10, at(4, 10, 0));
        tapMenu(list, R.string.rename);
        ((EditText) dialog().findViewById(R.id.et_file_name)).setText("taken");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        assertEquals(app.getString(R.string.msg_file_already_exists),
                ((TextInputLayout) dialog().findViewById(R.id.text_input_layout)).getError().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Removing the other row leaves one video, so deleting it empties the list.
        app.getContentResolver().delete(taken, null, null);

        // From Q the store removes the file with the row (the host's store leaves files be).
        tapMenu(list, R.string.delete);
        assertEquals(app.getString(R.string.msg_confirm_delete_video), dialogText(android.R.id.message));
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(stored(clip, NAME));
        assertEquals(View.VISIBLE, list.tvEmpty.getVisibility());
    }

    @Test
    public void tapOpensViewerAndLongPressSelectsSharesAndDeletesAll() throws Exception {
        Uri a = insert(videos, "a.mp4", 1000, 10, at(5, 10, 0));
        Uri b = insert(videos, "b.mp4", 1000, 10, at(5, 11, 0));
        MediaList list = open(0);

        row(list, 1).performClick();
        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(b, view.getData());

        // A long press starts action mode with that row selected; the title shows the selection
        // count.
        assertTrue(row(list, 1).performLongClick());
        assertEquals("1", list.actionMode.getTitle().toString());
        action(list, R.id.action_select_all);
        assertEquals("2", list.actionMode.getTitle().toString());
        assertTrue(((CheckBox) row(list, 2).findViewById(R.id.checkbox)).isChecked());
        action(list, R.id.action_share);
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Items are shared in list order, newest first: b at 11:00 comes before a at 10:00.
        // Sharing also ends action mode.
        assertEquals(Arrays.asList(b, a), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertNull(list.actionMode);

        // From R the system asks, deletes and reports the change; the list then reloads.
        row(list, 1).performLongClick();
        action(list, R.id.action_select_all);
        action(list, R.id.action_remove);
        assertEquals(Arrays.asList(b, a), ShadowDeleteRequest.asked);
        // The test plays the system's part: it deletes the rows, notifies a change and returns
        // RESULT_OK for the fragment's intent sender request.
        for (Uri uri : ShadowDeleteRequest.asked) app.getContentResolver().delete(uri, null, null);
        app.getContentResolver().notifyChange(a, null);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        MediaLoaderTest.await(() -> list.loadTask == null);
        assertNull(list.actionMode);
        assertEquals(View.VISIBLE, list.tvEmpty.getVisibility());
    }

    /** Pie: rename moves the file; deleting all asks in the app, then removes files and rows. */
    @Test
    public void beforeQRenameAndDeleteAllWorkOnDisk() throws Exception {
        Uri a = insert(videos, "a.mp4", 1000, 10, at(5, 10, 0));
        Uri b = insert(videos, "b.mp4", 1000, 10, at(5, 11, 0));
        // A real file is written at the row's DATA path because the pre-Q rename and delete act on
        // that file.
        File file = new File(stored(b, MediaStore.MediaColumns.DATA));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);
        MediaList list = open(0);
        // SDK_INT changes only after the list has loaded, so only the rename and the delete take
        // the pre-Q path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);

        tapMenu(list, R.string.rename);
        ((EditText) dialog().findViewById(R.id.et_file_name)).setText("holiday");
        press(AlertDialog.BUTTON_POSITIVE);
        File renamed = new File(MediaUtils.getOutputDirectory(app, true), "holiday.mp4");
        assertFalse(file.exists());
        assertTrue(renamed.exists());
        assertEquals("holiday", text(row(list, 1), R.id.tv_title));

        row(list, 1).performLongClick();
        action(list, R.id.action_select_all);
        action(list, R.id.action_remove);
        // Before Q, the app shows its own confirmation for several videos instead of a system
        // request.
        assertEquals(app.getString(R.string.msg_confirm_delete_videos), dialogText(android.R.id.message));
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(renamed.exists());
        assertNull(stored(a, NAME));
        assertNull(stored(b, NAME));
        assertTrue(list.adapter.isEmptyOfMedia());
        assertNull(list.actionMode);
    }

    @Test
    public void noAdFillLeavesNoAdRowAndProRemovesAds() throws Exception {
        // Three videos on one day give one header plus three rows, and no ad row is added because
        // no ad loaded.
        for (int i = 0; i < 3; i++) insert(videos, i + ".mp4", 1000, 10, at(5, 10, i));
        MediaList list = open(0);
        assertEquals(4, list.adapter.getItemCount());
        assertFalse(list.adapter.adHelper.isAdLoaded());

        // Buying the pro version takes out ad rows only: the media rows stay.
        PrefsManager.getInstance(app).putBoolean("is_pro_version_purchased", true);
        // Flipping the preference changes the adapter without a reload: the item count stays at 4
        // and the media count at 3.
        assertEquals(4, list.adapter.getItemCount());
        assertEquals(3, list.adapter.getMediaCount());
    }
}
