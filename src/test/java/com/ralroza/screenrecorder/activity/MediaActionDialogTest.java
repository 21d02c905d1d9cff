/*
 * Drives MediaActionDialog in Robolectric against the emulated media store. Each test inserts a
 * row, builds the dialog from the intent that createIntent makes, and clicks its play, share and
 * delete views. Started chooser intents are read back from the application's shadow. Deletion is
 * checked by querying the row's URI once the main looper has run its posted work. A video shows
 * play, opens and shares its URI, and is removed after a positive confirmation; a screenshot hides
 * play and survives a cancel, and an intent with no item closes the dialog.
 */
package com.ralroza.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.model.MediaDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MediaActionDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts a row with only a display name and wraps it in a MediaDetail whose id is the new
     * URI's last path segment, so getUri on the result points back at that same row.
     */
    private MediaDetail saved(String name, Uri collection) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        Uri uri = app.getContentResolver().insert(collection, values);
        return new MediaDetail(Long.parseLong(uri.getLastPathSegment()), name, name, 0, 0, 0);
    }

    private int rows(MediaDetail item) {
        // Counts the rows the item's URI still matches: 1 while the row exists, 0 once it is
        // deleted.
        try (Cursor cursor = app.getContentResolver().query(item.getUri(), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private MediaActionDialog open(MediaDetail item) {
        // setup() runs create, start and resume, so the dialog's views exist before a test clicks
        // them.
        return Robolectric.buildActivity(MediaActionDialog.class, MediaActionDialog.createIntent(app, item)).setup().get();
    }

    /** The intent inside the chooser the dialog just started. */
    private Intent chosen() {
        // Each call takes the next started activity off the shadow's queue, so calls must follow
        // the clicks one for one and in the same order.
        return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private AlertDialog confirmation(MediaActionDialog dialog, int message) {
        // Clicking delete only shows a confirmation; checking its message tells the video text
        // from the screenshot text before either button is pressed.
        dialog.findViewById(R.id.iv_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        return confirm;
    }

    @Test
    public void videoOpensSharesAndDeletesAfterConfirmation() {
        MediaDetail video = saved("clip.mp4", MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));
        MediaActionDialog dialog = open(video);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_video_play).getVisibility());

        // The ad stand-in has no ad, so the item opens at once.
        dialog.findViewById(R.id.iv_video_play).performClick();
        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(video.getUri(), view.getData());

        dialog.findViewById(R.id.iv_share).performClick();
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(video.getUri(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        confirmation(dialog, R.string.msg_confirm_delete_video).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete and the finish happen in posted work, so the looper is drained before the row
        // count and the finishing state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(video));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void screenshotKeepsItsItemOnCancelAndNoItemCloses() {
        MediaDetail shot = saved("shot.jpg", MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));
        MediaActionDialog dialog = open(shot);
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_video_play).getVisibility());
        confirmation(dialog, R.string.msg_confirm_delete_screenshot).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(shot));
        assertFalse(dialog.isFinishing());

        // Built with no intent extras there is no item, so the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(MediaActionDialog.class).setup().get().isFinishing());
    }
}
