/*
 * Robolectric tests that fill the shadow media store with rows and check what the video and
 * screenshot loaders deliver, as names with day headers in brackets. insert writes the rows and at
 * builds their local timestamps. names starts a loader, idles the main looper through await until
 * the callback has stored an answer, and then flattens the first answer.
 */
package app.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.model.MediaDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import util.ScreenshotLoader;

@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each loader's callback appends here; names reads only the first entry, so each test starts
     * one loader.
     */
    private final List<List<MediaDetail>> answers = new ArrayList<>();

    /** Puts an item into the host's media store; ".mp4" names go to the videos. */
    public static Uri insert(String dir, String name, int durationMs, long size, long millis) {
        boolean video = name.endsWith(".mp4");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        if (video) values.put(MediaStore.Video.Media.DURATION, durationMs);
        values.put(MediaStore.MediaColumns.SIZE, size);
        // The store keeps seconds, which the loaders multiply back by 1000.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, millis / 1000);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(video
                ? MediaStore.Video.Media.getContentUri("external")
                : MediaStore.Images.Media.getContentUri("external"), values);
    }

    /** Local time on a day of March 2024. */
    public static long at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MARCH, day, hour, minute, 0);
        // Calendar keeps the current milliseconds, so dividing and multiplying by 1000 drops them
        // and the value survives the seconds round trip unchanged: 1,234,567 ms becomes 1,234,000.
        return calendar.getTimeInMillis() / 1000 * 1000;
    }

    /** Loaders query on a thread of their own and post back: idles the main looper until done. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of about 10 ms, roughly five seconds, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer from the loader");
    }

    /** The loader's answer by name, a header as its day in brackets. */
    private List<String> names(AsyncMediaTask task) throws InterruptedException {
        task.start();
        await(() -> !answers.isEmpty());
        List<String> names = new ArrayList<>();
        // Entries for which isInvalid holds are taken as the day headers.
        for (MediaDetail detail : answers.get(0)) names.add(detail.isInvalid() ? "[" + detail.getName() + "]" : detail.getName());
        return names;
    }

    @Test
    public void videoLoaderKeepsPlayableAppVideosNewestFirstUnderOneHeaderPerDay() throws Exception {
        String dir = MediaUtils.getRelativeDirectory(app, true);
        // The stored file location points at Movies/Rec, which is why chosen.mp4 under its Videos
        // subfolder is kept alongside the app folder's videos.
        PrefsManager.getInstance(app).mSharedPrefs.edit().putString(app.getString(R.string.key_file_location),
                Environment.getExternalStorageDirectory() + "/Movies/Rec").commit();
        insert(dir, "a.mp4", 1000, 10, at(5, 10, 0));
        insert(dir, "b.mp4", 1000, 10, at(6, 9, 0));
        insert(dir, "c.mp4", 1000, 10, at(6, 11, 0));
        insert("Movies/Rec/Videos/", "chosen.mp4", 1000, 10, at(4, 8, 0));
        // other.mp4 lies outside both folders, no-duration.mp4 has zero duration and empty.mp4 has
        // zero size; all three are dropped even though they are the newest.
        insert("Movies/Other/", "other.mp4", 1000, 10, at(6, 12, 0));
        insert(dir, "no-duration.mp4", 0, 10, at(6, 12, 0));
        insert(dir, "empty.mp4", 1000, 0, at(6, 12, 0));
        // Days run newest first and so do the items within a day, so c (11:00) comes before b
        // (9:00).
        assertEquals(Arrays.asList("[Wednesday, 6 March 2024]", "c.mp4", "b.mp4", "[Tuesday, 5 March 2024]",
                "a.mp4", "[Monday, 4 March 2024]", "chosen.mp4"), names(new RecordedVideoLoader(app, answers::add)));
    }

    @Test
    public void screenshotLoaderKeepsAppScreenshotsWithoutDurations() throws Exception {
        String dir = MediaUtils.getRelativeDirectory(app, false);
        insert(dir, "old.jpg", 0, 10, at(5, 10, 0));
        insert(dir, "new.png", 0, 10, at(6, 9, 0));
        // Every image gets duration 0, which does not exclude it; the foreign folder and the zero
        // size still do.
        insert("Pictures/Other/", "other.jpg", 0, 10, at(6, 12, 0));
        insert(dir, "empty.jpg", 0, 0, at(6, 12, 0));
        assertEquals(Arrays.asList("[Wednesday, 6 March 2024]", "new.png", "[Tuesday, 5 March 2024]", "old.jpg"),
                names(new ScreenshotLoader(app, answers::add)));
    }
}
