/*
 * Checks duration formatting in three styles with negative times clamped, and the order in which
 * MediaDetail looks for a file extension.
 */
package app.recorder;

import static org.junit.Assert.assertEquals;

import com.ralroza.screenrecorder.model.MediaDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Test
    public void durationStylesAndClamp() {
        long ms = 3_725_000; // 1 h 2 min 5 s
        assertEquals("01:02:05", MediaUtils.formatDurationLocale(Locale.US, ms, 1));
        // Style 1 shows the hour only when it is nonzero, style 2 always shows it, and style 3
        // shows only minutes and seconds even past an hour.
        assertEquals("02:05", MediaUtils.formatDurationLocale(Locale.US, 125_000, 1));
        assertEquals("00:02:05", MediaUtils.formatDurationLocale(Locale.US, 125_000, 2));
        assertEquals("02:05", MediaUtils.formatDurationLocale(Locale.US, ms, 3));
        // A negative time formats as zero.
        assertEquals("00:00", MediaUtils.formatDurationLocale(Locale.US, -5, 1));
    }

    @Test
    public void extensionFromNameThenPathThenDefault() {
        // The display name's extension wins over the path's; a name without one falls back to the
        // path, and with neither the result is mp4.
        assertEquals("jpg", new MediaDetail(1, "a.jpg", "/x/b.png", 0, 1, 1).getExtension());
        assertEquals("png", new MediaDetail(1, "rec", "/x/rec.png", 0, 1, 1).getExtension());
        assertEquals("mp4", new MediaDetail(1, "rec", "rec", 0, 1, 1).getExtension());
    }
}
