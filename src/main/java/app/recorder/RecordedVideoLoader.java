/*
 * Builds the list of the app's recorded videos for display, as background work returned by
 * createRunnable. queryVideos reads the MediaStore video table and keeps rows that have a duration
 * and a size and lie in the app's default or configured folder. It sorts them newest first and
 * inserts a date header before each item whose header is not yet in the list. The result, or a
 * partial one after cancellation, goes out through deliverResult.
 */
package app.recorder;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ralroza.screenrecorder.model.MediaDetail;

import callback.MediaCallback;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordedVideoLoader extends AsyncMediaTask {

    public RecordedVideoLoader(Context context, MediaCallback callback) {
        super(context, callback);
    }

    private static int compareByDateDesc(MediaDetail f1, MediaDetail f2) {
        // The arguments are swapped so newer files come first; Long.compare avoids the overflow
        // that a subtraction could hit.
        return Long.compare(f2.getLastModified(), f1.getLastModified());
    }

    private void queryVideos() {
        List<MediaDetail> list = new ArrayList<>();

        Uri collection;
        final String[] projection;
        // RELATIVE_PATH exists only from Android Q, so older versions query without it.
        if (MediaUtils.isAndroidQOrLater()) {
            collection = MediaStore.Video.Media
                    .getContentUri(MediaStore.VOLUME_EXTERNAL);
            projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.RELATIVE_PATH,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_MODIFIED
            };
        } else {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_MODIFIED
            };
        }

        final List<MediaDetail> videos = new ArrayList<>();

        // No selection or sort order is passed; filtering and ordering happen in the code below.
        try (Cursor cursor = mContext.getContentResolver().query(collection, projection,
                null, null, null)) {

            if (cursor != null && cursor.getCount() > 0) {

                int videoIDColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                int displayNameColumn = cursor
                        .getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                int pathColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                int relativePathColumn;
                if (MediaUtils.isAndroidQOrLater()) {
                    relativePathColumn = cursor
                            .getColumnIndex(MediaStore.Video.Media.RELATIVE_PATH);
                } else {
                    // Below Q the full path stands in for the relative path, so matching relies on
                    // the path.contains checks.
                    relativePathColumn = pathColumn;
                }
                int sizeColumn = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                int dateModifiedColumn = cursor
                        .getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
                long lastModified = 0;

                String appDir = MediaUtils.getRelativeDirectory(mContext, true);
                String pathDir = MediaUtils.getRelativeOutputPath(mContext, true);

                while (cursor.moveToNext()) {
                    if (mCancelled) {
                        // list is still empty here, since rows are first gathered into videos, so
                        // a cancelled query delivers an empty result.
                        deliverResult(list);
                        return;
                    }

                    String path = cursor.getString(pathColumn);
                    int mediaDuration = cursor.getInt(durationColumn);
                    long mediaSize = cursor.getLong(sizeColumn);
                    long id = cursor.getLong(videoIDColumn);
                    File file = new File(path);
                    // A size of zero or less from the store falls back to the file's length when
                    // the file exists on disk.
                    if (mediaSize <= 0 && file.exists()) {
                        mediaSize = file.length();
                    }

                    // A missing duration is read from the content URI first, then from the raw
                    // path; rows that still have no duration are skipped by the filter below.
                    if (mediaDuration <= 0) {
                        mediaDuration = MediaUtils.readDurationFromUri(mContext,
                                ContentUris.withAppendedId(collection, id));
                        if (mediaDuration <= 0) {
                            mediaDuration = MediaUtils.readDurationFromPath(mContext, path);
                        }
                    }

                    String relativePath = cursor.getString(relativePathColumn);

                    // keep only playable, non-empty videos from the app's own folders
                    if (mediaDuration > 0 && mediaSize > 0 && (appDir.equals(relativePath)
                            || pathDir.equals(relativePath)
                            || (!TextUtils.isEmpty(path) && (path.contains(appDir) || path.contains(pathDir))))) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // >= API 26
                            lastModified = Instant.ofEpochMilli(cursor.getLong(dateModifiedColumn) * 1000)
                                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                        } else {
                            lastModified = file.lastModified();
                        }

                        String displayName = cursor.getString(displayNameColumn);
                        if (TextUtils.isEmpty(displayName)) {
                            // Falls back to the text after the last slash, so ".../Videos/a.mp4"
                            // gives "a.mp4".
                            displayName = path.substring(path.lastIndexOf("/") + 1);
                        }

                        MediaDetail mediaDetail = new MediaDetail(id, displayName, path,
                                mediaDuration, mediaSize, lastModified);
                        videos.add(mediaDetail);
                    }
                }
            }
        } catch (Exception e) {
            // A failure ends the scan but keeps the rows already collected, which are still sorted
            // and delivered.
            e.printStackTrace();
        }

        if (mCancelled) {
            deliverResult(list);
            return;
        }

        Collections.sort(videos, RecordedVideoLoader::compareByDateDesc);
        for (MediaDetail detail : videos) {
            if (mCancelled) {
                deliverResult(list);
                return;
            }
            MediaDetail dateMedia = createDateHeader(detail);
            // A header is added only when list.contains finds no equal one, so consecutive videos
            // that share a date sit under a single header.
            if (!list.contains(dateMedia)) {
                list.add(dateMedia);
            }
            list.add(detail);
        }
        deliverResult(list);
    }

    @Override
    public Runnable createRunnable() {
        return this::queryVideos;
    }
}
