/*
 * Exercises VideoCutter's trimming flow end to end in Robolectric. addVideo registers a 20 s H.264
 * row and gives the host's extractor and retriever its data. openPrepared launches the cutter the
 * way the list does and fires the VideoView's prepared callback. drag moves the range handles with
 * real touch events. The save test runs with ShadowTimedExtractor, so every frame written to the
 * clip is an 8-byte timestamp and the output can be compared with the expected frames. addVideo,
 * pendingFlag and runUntilShown are also used by CompressTest.
 */
package com.ralroza.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.model.MediaDetail;
import com.ralroza.screenrecorder.widget.RangeSeekBarView;
import com.ralroza.screenrecorder.widget.VideoTrimmerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.recorder.MediaLoaderTest;
import app.recorder.MediaUtils;

@RunWith(RobolectricTestRunner.class)
public class VideoCutterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A 20 s H.264 recording in the app's folder, readable by the host's extractor and retriever.
     */
    public static MediaDetail addVideo(Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
        // The row's relative path and the file path given to MediaDetail both name clip.mp4 in the
        // app's video folder, so the store row and the detail agree.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, MediaUtils.getRelativeDirectory(context, true));
        Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        MediaDetail detail = new MediaDetail(Long.parseLong(uri.getLastPathSegment()), "clip.mp4",
                new File(MediaUtils.getOutputDirectory(context, true), "clip.mp4").getPath(), 20000, 1, 0);
        // The shadows key their fake data by this DataSource, so it must be built from the same
        // URI that the cutter later opens.
        DataSource source = DataSource.toDataSource(context, detail.getUri());
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // 20,000,000 µs at 30 fps with a key frame every 3 s: ShadowTimedExtractor serves 600
        // frames, with a sync frame every 90.
        format.setLong(MediaFormat.KEY_DURATION, 20_000_000L);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        // The track's bytes are 64 zeros, matching the advertised max input size of 64.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64);
        ShadowMediaExtractor.addTrack(source, format, new byte[64]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
        return detail;
    }

    /**
     * The IS_PENDING flag of the row with this name, or -1 when there is none.
     */
    public static int pendingFlag(Context context, String name) {
        // Searches the whole external volume by display name only. 1 means the output is still
        // pending, 0 means it is published, and -1 means no row exists.
        try (Cursor c = context.getContentResolver().query(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                new String[]{MediaStore.MediaColumns.IS_PENDING}, MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper's tasks in order until the progress dialog's show listener has taken the
     * wake lock; what the transcoder posts comes later, so it has not run yet.
     */
    public static void runUntilShown() {
        // Runs one task at a time and stops as soon as any wake lock exists. Nothing else ends the
        // loop, so if the dialog never takes a wake lock the loop never ends.
        while (ShadowPowerManager.getLatestWakeLock() == null)
            shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /**
     * Opens the cutter as the video list does, with the read permission given, and prepares the
     * video on the host's VideoView.
     */
    private VideoCutter openPrepared(MediaDetail detail) {
        // The read permission is granted before launch. The launch starts from a bare Activity so
        // that the cutter's intent can be taken from that activity's shadow.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        Activity list = Robolectric.buildActivity(Activity.class).create().get();
        VideoCutter.launch(list, detail);
        VideoCutter activity = Robolectric.buildActivity(VideoCutter.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Lets posted setup work run; the save item must stay hidden until the video is prepared.
        idle();
        VideoTrimmerView trimmer = activity.findViewById(R.id.time_line);
        assertFalse(saveItemVisible(activity));
        // The VideoView shadow is given a 20000 ms duration, and its prepared listener is called
        // by hand because nothing decodes media here.
        shadowOf(trimmer.videoView).setDuration(20000);
        shadowOf(trimmer.videoView).getOnPreparedListener().onPrepared(null);
        assertTrue(saveItemVisible(activity));
        return activity;
    }

    private static boolean saveItemVisible(VideoCutter activity) {
        return ((MaterialToolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save).isVisible();
    }

    /**
     * Drags a handle by its middle so that it would land on the given percent of the track.
     */
    private static void drag(RangeSeekBarView bar, int index, float percent) {
        // The grab point is posX plus (index + 0.5) handle widths. With 40 px handles, handle 0 is
        // grabbed 20 px past its position and handle 1 is grabbed 60 px past it.
        float middle = (index + 0.5f) * bar.handles.get(index).getWidth();
        float from = bar.handles.get(index).getPosX() + middle;
        // The target keeps that same offset past percent of trackWidth. Values below 0 or above
        // 100 therefore drag beyond the track, which the bar must clamp.
        float to = percent / 100 * bar.trackWidth + middle;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp and y = 5; only x changes between them.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, 5, 0));
    }

    /**
     * Saves through the toolbar menu, checks the suggested name and confirms. The dialog is
     * returned so a caller can check whether it stayed open.
     */
    private static AlertDialog saveAs(VideoCutter activity, String expectedName) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(expectedName, ((EditText) rename.findViewById(R.id.et_file_name)).getText().toString());
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return rename;
    }

    /**
     * The host's extractor serves a track's bytes but no sample times, flags or seeking. This one
     * serves the track as its format tells: a sample a frame, each holding its own time in
     * microseconds, a key frame every i-frame interval; a seek goes to the key frame at or before.
     */
    @Implements(MediaExtractor.class)
    public static class ShadowTimedExtractor extends ShadowMediaExtractor {
        /**
         * Format of the selected track. It is null until selectTrack runs, which makes frames() 0
         * so every read reports end of stream.
         */
        private MediaFormat format;
        /**
         * Index of the current sample; the sample time, the sync flag and the end check are all
         * derived from it.
         */
        private long frame;

        @Implementation
        @Override
        protected void selectTrack(int index) {
            super.selectTrack(index);
            format = getTrackFormat(index);
        }

        private long frames() {
            // For the test video: 20,000,000 × 30 / 1,000,000 = 600 frames.
            return format == null ? 0 : format.getLong(MediaFormat.KEY_DURATION) * rate() / 1_000_000;
        }

        private int rate() {
            return format.getInteger(MediaFormat.KEY_FRAME_RATE);
        }

        private int framesPerKey() {
            return rate() * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
        }

        @Implementation
        @Override
        protected int getSampleTrackIndex() {
            return frame < frames() ? 0 : -1;
        }

        @Implementation
        protected long getSampleTime() {
            // Converts the frame index to µs; for example, frame 450 at 30 fps is 15,000,000 µs.
            return frame < frames() ? frame * 1_000_000 / rate() : -1;
        }

        @Implementation
        protected int getSampleFlags() {
            // With 30 × 3 = 90 frames per key, only frames 0, 90, 180 and so on carry
            // SAMPLE_FLAG_SYNC.
            return frame < frames() && frame % framesPerKey() == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Ignores the mode and always rounds down to a key frame. For example, 5,000,000 µs is
            // frame 150, and 150 − 150 % 90 gives frame 90.
            frame = timeUs * rate() / 1_000_000;
            frame -= frame % framesPerKey();
        }

        @Implementation
        @Override
        protected boolean advance() {
            return ++frame < frames();
        }

        @Implementation
        @Override
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (frame >= frames()) return -1;
            // The sample is its own time as 8 big-endian bytes at offset. The duplicate carries
            // the byte order so the caller's buffer keeps its own, and the limit and position
            // frame exactly those 8 bytes.
            buffer.limit(offset + 8);
            buffer.duplicate().order(ByteOrder.BIG_ENDIAN).putLong(offset, getSampleTime());
            buffer.position(offset);
            return 8;
        }
    }

    @Test
    @Config(shadows = ShadowTimedExtractor.class)
    public void trimPlaysRangeAndSavesItAsNewVideo() throws InterruptedException, IOException {
        VideoCutter activity = openPrepared(addVideo(app));
        assertEquals("clip", activity.getTitle().toString());
        VideoTrimmerView trimmer = activity.findViewById(R.id.time_line);
        // 25% and 75% of the 20 s video give 5000 ms and 15000 ms, allowing 1 ms for pixel
        // rounding.
        drag(trimmer.rangeSeekBar, 0, 25);
        drag(trimmer.rangeSeekBar, 1, 75);
        assertEquals(5000, trimmer.getStartPosition(), 1);
        assertEquals(15000, trimmer.getEndPosition(), 1);

        // A tap plays from the start handle; reaching the end handle pauses and goes back to it.
        trimmer.videoView.performClick();
        assertTrue(trimmer.videoView.isPlaying());
        trimmer.videoView.seekTo(trimmer.getEndPosition());
        // The clock is advanced 200 ms instead of just idled, so delayed work posted by the
        // trimmer becomes due and runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(trimmer.videoView.isPlaying());
        assertEquals(trimmer.getStartPosition(), trimmer.videoView.getCurrentPosition());

        saveAs(activity, "clip_cropped");
        // The progress dialog is already showing right after confirming, before any looper work
        // has run.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        runUntilShown();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // While the save runs, the output row exists with IS_PENDING set to 1.
        assertEquals(1, pendingFlag(app, "clip_cropped.mp4"));

        // The clip keeps the video track as it is: every frame from the key frame at or before the
        // start (they are 3 s apart) up to the end, and nothing after it.
        MediaLoaderTest.await(activity::isFinishing);
        Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Uri clip;
        try (Cursor c = app.getContentResolver().query(videos, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"clip_cropped.mp4"}, null)) {
            assertTrue(c.moveToFirst());
            clip = ContentUris.withAppendedId(videos, c.getLong(0));
        }
        List<Long> written = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(app.getContentResolver().openInputStream(clip))) {
            while (in.available() > 0) written.add(in.readLong());
        }
        List<Long> range = new ArrayList<>();
        // The expected frames run from 90 (3 s, the key frame at or before the 5 s start) through
        // 450 (15 s) inclusive. That is 361 timestamps in µs.
        for (long frame = 3 * 30; frame <= 15 * 30; frame++) range.add(frame * 1_000_000 / 30);
        assertEquals(range, written);
        assertEquals(app.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
        // After success the row is published, the wake lock is released and the keep-screen-on
        // flag is cleared.
        assertEquals(0, pendingFlag(app, "clip_cropped.mp4"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    }

    @Test
    public void handlesStayOrderedInsideVideoAndRangeNeedsFiveSeconds() {
        VideoCutter activity = openPrepared(addVideo(app));
        VideoTrimmerView trimmer = activity.findViewById(R.id.time_line);
        RangeSeekBarView bar = trimmer.rangeSeekBar;

        // −30% and 130% lie past the track's ends, so the handles stop at 0 ms and 20000 ms.
        drag(bar, 0, -30);
        drag(bar, 1, 130);
        assertEquals(0, trimmer.getStartPosition());
        assertEquals(20000, trimmer.getEndPosition());

        // The end moves to 40% (8000 ms), then the start is dragged to 90%. The start stops at the
        // end, so the handles never cross.
        drag(bar, 1, 40);
        drag(bar, 0, 90);
        assertEquals(trimmer.getEndPosition(), trimmer.getStartPosition());
        assertEquals(8000, trimmer.getEndPosition(), 1);

        // A start at 20% makes the range 4000 to 8000 ms, only 4 s. Saving is refused with a
        // toast, the rename dialog stays the latest dialog, no output row is made and the cutter
        // stays open.
        drag(bar, 0, 20);
        AlertDialog rename = saveAs(activity, "clip_cropped");
        assertEquals(app.getString(R.string.too_small_error), ShadowToast.getTextOfLatestToast());
        assertEquals(rename, ShadowDialog.getLatestDialog());
        assertEquals(-1, pendingFlag(app, "clip_cropped.mp4"));
        assertFalse(activity.isFinishing());
    }
}
