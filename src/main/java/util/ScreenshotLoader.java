/*
 * Queries the external images collection newest first and keeps rows with a positive size whose
 * relative path or file path matches either of the app's two screenshot folders. It then walks the
 * kept rows and puts a date header before each day's first image. The query and the grouping both
 * run inside the runnable that createRunnable hands to the base task. The finished list goes back
 * through deliverResult, and the cancel flag is checked in both loops.
 */
package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ralroza.screenrecorder.model.MediaDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.recorder.AsyncMediaTask;
import app.recorder.MediaUtils;
import callback.MediaCallback;

/**
 * Lists the screenshots from MediaStore that are in the app's folders, newest first, each day
 * under a date header. Unlike videos, images have no duration to check.
 */
public class ScreenshotLoader extends AsyncMediaTask {

    public ScreenshotLoader(Context context, MediaCallback callback) {
        super(context, callback);
    }

    private void queryImages() {
        List<MediaDetail> list = new ArrayList<>();
        Uri collection = MediaUtils.isAndroidQOrLater()
                ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Before Q there is no RELATIVE_PATH; the DATA column stands in, as in RecordedVideoLoader.
        String relativePathColumn = MediaUtils.isAndroidQOrLater()
                ? MediaStore.Images.Media.RELATIVE_PATH : MediaStore.Images.Media.DATA;
        // The cursor reads below go by position, so this order must stay: 0 id, 1 name, 2 data, 3
        // relative path (or data again before Q), 4 size, 5 modified time.
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA, relativePathColumn, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_MODIFIED};
        String appDir = MediaUtils.getRelativeDirectory(mContext, false);
        String pathDir = MediaUtils.getRelativeOutputPath(mContext, false);
        List<MediaDetail> images = new ArrayList<>();

        // Newest first, straight from the query.
        try (Cursor cursor = mContext.getContentResolver().query(collection, projection, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            // A null cursor or a set cancel flag ends the loop, and the rows read so far are kept.
            while (cursor != null && cursor.moveToNext() && !mCancelled) {
                String path = cursor.getString(2);
                String relativePath = cursor.getString(3);
                long size = cursor.getLong(4);
                // A zero size falls back to the file's length when the file exists.
                if (size <= 0 && path != null) {
                    size = new File(path).length();
                }
                // Before Q, column 3 holds the full path, so the equals tests fail and the
                // contains tests on the path decide; a row under another folder, or still at size
                // zero after the fallback, is dropped.
                if (size > 0 && (appDir.equals(relativePath) || pathDir.equals(relativePath)
                        || (!TextUtils.isEmpty(path) && (path.contains(appDir) || path.contains(pathDir))))) {
                    String name = cursor.getString(1);
                    if (TextUtils.isEmpty(name)) {
                        name = path.substring(path.lastIndexOf("/") + 1);
                    }
                    // Duration is 0 for images; DATE_MODIFIED is in seconds, so it is scaled to
                    // milliseconds, e.g. 120 becomes 120000.
                    images.add(new MediaDetail(cursor.getLong(0), name, path, 0, size,
                            cursor.getLong(5) * 1000));
                }
            }
        } catch (Exception e) {
            // A failing query is only logged; images read before the failure are still grouped and
            // delivered.
            e.printStackTrace();
        }

        for (MediaDetail detail : images) {
            if (mCancelled) break;
            MediaDetail dateMedia = createDateHeader(detail);
            // Rows come newest first, so each day's images are contiguous: the first image of a
            // day adds its header, and later images of that day find it already present and add
            // none.
            if (!list.contains(dateMedia)) {
                list.add(dateMedia);
            }
            list.add(detail);
        }
        deliverResult(list);
    }

    @Override
    public Runnable createRunnable() {
        return this::queryImages;
    }
}
