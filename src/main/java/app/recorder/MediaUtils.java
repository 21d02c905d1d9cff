/*
 * Static helpers for the recorder's media: formatting dates and durations, naming output files,
 * reading a clip's duration, building storage paths from the saved location setting, checking the
 * platform version, and starting share or open intents for MediaDetail items. formatDurationShort
 * and formatDurationStyled funnel into formatDurationLocale, and formatCurrentTime goes through
 * formatCalendarDate to formatDate. The video loader compares media paths against
 * getRelativeDirectory and getRelativeOutputPath.
 */
package app.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.model.MediaDetail;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class MediaUtils {

    /**
     * A new SimpleDateFormat is built on each call, so callers on different threads never share
     * one formatter; timestamp is epoch milliseconds.
     */
    public static String formatDate(String format, long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(timestamp);
    }

    public static String formatCalendarDate(String format, Calendar calendar) {
        return MediaUtils.formatDate(format, calendar.getTimeInMillis());
    }

    public static String formatDurationShort(long timeMs) {
        return formatDurationStyled(timeMs, 1);
    }

    public static String formatDurationStyled(long timeMs, int style) {
        return formatDurationLocale(Locale.getDefault(), timeMs, style);
    }

    /**
     * style picks the layout. 1 gives mm:ss, or hh:mm:ss from one hour up. 2 always gives
     * hh:mm:ss. Any other value gives mm:ss with the hours dropped. Example: 3,725,000 ms is 1 h 2
     * min 5 s, giving "01:02:05" for style 1 and "02:05" for style 3.
     */
    public static String formatDurationLocale(Locale locale, long timeMs,
                                              int style) {
        // Negative input is clamped, so it prints as "00:00" instead of showing negative fields.
        if (timeMs < 0) {
            timeMs = 0;
        }

        long hours = TimeUnit.MILLISECONDS.toHours(timeMs);
        // Each field is what remains after the larger units are taken away: for 3,725,000 ms,
        // hours is 1, minutes is 62 - 60 = 2 and seconds is 3725 - 3600 - 120 = 5.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs) - TimeUnit.HOURS
                .toMinutes(hours);
        long seconds = (TimeUnit.MILLISECONDS.toSeconds(timeMs)
                - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES
                .toSeconds(minutes));

        String result;
        if (style == 1) {
            // Hours appear only when nonzero, so 59 min 59 s gives "59:59" and one more second
            // gives "01:00:00".
            result = hours > 0 ? String.format(Locale.getDefault(), "%1$02d:%2$02d:%3$02d", hours,
                    minutes, seconds) : String.format(Locale.getDefault(), "%1$02d:%2$02d",
                    minutes, seconds);
        } else if (style == 2) {
            result = String.format(locale, "%1$02d:%2$02d:%3$02d", hours, minutes,
                    seconds);
        } else {
            result = String.format(locale, "%1$02d:%2$02d", minutes, seconds);
        }
        return result;
    }

    public static String createFileName(boolean isVideo) {
        // The name is the current local time in the yyyyMMdd_HHmmss pattern plus the extension, so
        // two captures within the same second get the same name.
        return MediaUtils.formatCurrentTime("yyyyMMdd_HHmmss") + (isVideo ? ".mp4" : ".jpg");
    }

    /**
     * Tries MediaMetadataRetriever first; if setting the source fails or the duration key is
     * absent, so that parseInt throws, it falls back to MediaPlayer.create, which returns null for
     * content it cannot play. Returns milliseconds, or 0 when both attempts fail.
     */
    public static int readDurationFromUri(Context context, Uri uri) {
        int duration = 0;
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, uri);
            String time = mediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(time);
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            try {
                MediaPlayer player = MediaPlayer.create(context, uri);
                if (player != null) {
                    duration = player.getDuration();
                    player.release();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return duration;
    }

    public static int readDurationFromPath(Context context, String filePath) {
        int duration = 0;
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(filePath);
            String time = mediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(time);

            mediaMetadataRetriever.release();
        } catch (Exception e) {
            try {
                MediaPlayer player = MediaPlayer.create(context, Uri.parse("file://" + filePath));
                if (player != null) {
                    duration = player.getDuration();
                    player.release();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return duration;
    }

    public static File getOutputDirectory(Context context, boolean isVideo) {
        // Absolute form of getRelativeDirectory under the external storage root; the stored
        // location preference is not used here.
        return new File(Environment.getExternalStorageDirectory() + "/" + getRelativeDirectory(context, isVideo));
    }

    /**
     * Turns the saved file-location setting into a path relative to external storage that ends in
     * "/Videos/" or "/Screenshots/". With the default, the package name, the result is
     * "<package>/Videos/"; a stored "<root>/Rec", where root is the external storage directory,
     * becomes "Rec/Videos/".
     */
    public static String getRelativeOutputPath(Context context, boolean isVideo) {
        String outputPath = PrefsManager.getInstance(context)
                .getString(context.getString(R.string.key_file_location),
                        context.getPackageName());
        outputPath = outputPath.replace(Environment.getExternalStorageDirectory() + "/", "");
        String dirPath = isVideo ? "/Videos/" : "/Screenshots/";
        String path = outputPath + dirPath;
        // A stored value that strips to empty would yield "/Videos/", so the leading slash is cut
        // to keep the path relative.
        return path.startsWith("/") ? path.substring(1) : path;
    }

    public static String getRelativeDirectory(Context context, boolean isVideo) {
        // For videos this is Movies/<package>/Videos/, for screenshots
        // Pictures/<package>/Screenshots/; the video loader compares these strings with MediaStore
        // relative paths and with file paths.
        return isVideo ? Environment.DIRECTORY_MOVIES + "/" + context.getPackageName()
                + "/Videos/" : Environment.DIRECTORY_PICTURES + "/" + context.getPackageName() + "/Screenshots/";
    }

    public static String formatCurrentTime(String format) {
        Calendar cal = Calendar.getInstance();
        return MediaUtils.formatCalendarDate(format, cal);
    }

    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroidROrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isAndroidTiramisuOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * The app's own notification settings screen exists from Android O.
     */
    public static boolean hasNotificationSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void setKeepScreenOn(Activity activity, boolean enabled) {
        if (enabled) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void shareMedia(Context context, MediaDetail detail) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, detail.getUri());
        sharingIntent.setType(detail.getMimeType());
        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share)));
    }

    public static void shareMediaList(Context context, List<MediaDetail> mediaList) {
        ArrayList<Uri> uriList = new ArrayList<>(mediaList.size());
        for (MediaDetail detail : mediaList) {
            uriList.add(detail.getUri());
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        // The whole batch is labelled with the first item's MIME type, so the list must hold at
        // least one item.
        shareIntent.setType(mediaList.get(0).getMimeType());
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)));
    }

    public static void openMedia(Context context, MediaDetail detail) {
        Intent sharingIntent = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW gets both data and type, so receiving apps are matched on the MIME type as
        // well as on the URI.
        sharingIntent.setDataAndType(detail.getUri(), detail.getMimeType());
        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.open_with)));
    }

}
