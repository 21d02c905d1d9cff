/*
 * Holds one recording or image as a media store row id plus display name, file path, duration,
 * size and modification time, and passes it between components as a Parcelable. getExtension
 * decides whether the item counts as video, and that picks the video or images collection in
 * getUri. rename, deleteUri and loadMetadata all work through that URI, and delete uses it after
 * removing the file. loadMetadata fills duration, size, time and either the path or the id from
 * the store, falling back to the file on disk. Negative ids mark placeholders: -2 from empty() and
 * -1 from fromName().
 */
package com.ralroza.screenrecorder.model;

import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.util.ObjectsCompat;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;

import app.recorder.MediaUtils;

public class MediaDetail implements Parcelable {

    /**
     * Row id in the collection chosen by getUri; -2 and -1 are reserved as markers tested by
     * isEmpty and isInvalid.
     */
    public long mediaId;
    public String name;
    public String path;
    /**
     * Zero or below is treated as unknown by loadMetadata, which then tries other sources.
     */
    public int duration;
    public long size;
    /**
     * Epoch milliseconds; loadMetadata converts the store's seconds into this unit.
     */
    public long lastModified;

    public MediaDetail(long mediaId, String name, String path, int duration, long size, long lastModified) {
        this.mediaId = mediaId;
        this.name = name;
        this.path = path;
        this.duration = duration;
        this.size = size;
        this.lastModified = lastModified;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other corrupts every later field.
     */
    public MediaDetail(Parcel in) {
        mediaId = in.readLong();
        name = in.readString();
        path = in.readString();
        duration = in.readInt();
        size = in.readLong();
        lastModified = in.readLong();
    }

    public static final Creator<MediaDetail> CREATOR = new Creator<MediaDetail>() {
        @Override
        public MediaDetail createFromParcel(Parcel in) {
            return new MediaDetail(in);
        }

        @Override
        public MediaDetail[] newArray(int size) {
            return new MediaDetail[size];
        }
    };

    /**
     * Placeholder with every numeric field at -2 and empty strings; isEmpty recognises it by the
     * id alone.
     */
    public static MediaDetail empty() {
        return new MediaDetail(-2, "", "", -2, -2, -2);
    }

    /**
     * Name-only item with id -1 and an empty path, recognised by isInvalid; getExtension then
     * takes the extension from the name or defaults to mp4.
     */
    public static MediaDetail fromName(String name) {
        return new MediaDetail(-1, name, "", -1, -1, -1);
    }

    /**
     * Rename media file through its content uri
     *
     * @param context This context
     * @return If occur a recoverable security exception, return an intent sender to solve this exception.
     */
    public IntentSender rename(Context context) {
        // Only DISPLAY_NAME is written, taken from the current name field, so callers set the new
        // name with setName before calling this.
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            context.getContentResolver().update(getUri(), values, null, null);
        } catch (SecurityException ex) {
            // On Q and later the system may ask the user to grant access, and the returned sender
            // launches that prompt. A SecurityException that is not recoverable is swallowed and,
            // like success, yields null.
            if (MediaUtils.isAndroidQOrLater() && ex instanceof RecoverableSecurityException) {
                RecoverableSecurityException rsex = (RecoverableSecurityException) ex;
                return rsex.getUserAction().getActionIntent().getIntentSender();
            }
        }

        return null;
    }

    /**
     * Delete media file (Supported both path and uri)
     *
     * @param context This context
     * @return has been deleted or not.
     */
    public boolean delete(Context context) {
        // The file on disk is removed first; a file that exists but cannot be deleted stops here
        // and leaves the store row in place. A missing file is not an error.
        if (getFile().exists() && !getFile().delete())
            return false;

        // The row is deleted whether or not one matches, so true means only that no file deletion
        // failed; a SecurityException from the resolver is not caught here, unlike in deleteUri.
        context.getContentResolver().delete(getUri(), null, null);
        return true;
    }

    /**
     * Delete media file through its content uri
     *
     * @param context This context
     * @return If occur a recoverable security exception, return an intent sender to solve this exception.
     */
    public IntentSender deleteUri(Context context) {
        try {
            context.getContentResolver().delete(getUri(), null, null);
        } catch (SecurityException ex) {
            // Same recovery as rename: a user-approval sender on Q and later, otherwise null
            // whether or not the row was removed.
            if (MediaUtils.isAndroidQOrLater() && ex instanceof RecoverableSecurityException) {
                RecoverableSecurityException rsex = (RecoverableSecurityException) ex;
                return rsex.getUserAction().getActionIntent().getIntentSender();
            }
        }
        return null;
    }

    public String getNameWithoutExtension() {
        // Cuts at the last dot, so "a.b.mp4" gives "a.b"; a name without a dot is returned whole.
        return name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaDetail that = (MediaDetail) o;
        // Compares all six fields, the same ones hashed in hashCode, so two copies of one row with
        // different metadata are not equal.
        return mediaId == that.mediaId &&
                duration == that.duration &&
                size == that.size &&
                lastModified == that.lastModified &&
                ObjectsCompat.equals(name, that.name) &&
                ObjectsCompat.equals(path, that.path);
    }

    public int getDuration() {
        return duration;
    }

    public String getExtension() {
        // Takes the name if it contains a dot, else the path if it does, and returns the text
        // after its last dot. Name "clip.webm" gives "webm", name "clip" with path "/x/shot.png"
        // gives "png", and neither with a dot gives "mp4". Both name and path must be non-null.
        String source = name.contains(".") ? name : (path.contains(".") ? path : "");
        return source.isEmpty() ? "mp4" : source.substring(source.lastIndexOf(".") + 1);
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(mediaId, name, path, duration, size, lastModified);
    }

    public File getFile() {
        return new File(path);
    }

    public long getId() {
        return mediaId;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getMimeType() {
        // Returns null when MimeTypeMap knows no type for the extension.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension());
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public Uri getUri() {
        // Only the mp4 extension, in any case, counts as video; every other extension is addressed
        // in the images collection.
        if (isVideo()) {
            // From Q on, the collection comes from getContentUri on the external volume; earlier
            // versions use the fixed EXTERNAL_CONTENT_URI.
            return ContentUris.withAppendedId(MediaUtils.isAndroidQOrLater() ?
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) :
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId);
        }
        return ContentUris.withAppendedId(MediaUtils.isAndroidQOrLater() ?
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) :
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);
    }

    public boolean isEmpty() {
        return mediaId == -2;
    }

    public boolean isInvalid() {
        return mediaId == -1;
    }

    public boolean isVideo() {
        return getExtension().equalsIgnoreCase("mp4");
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        // Builds the URI through getExtension, so it needs non-null name and path just as getUri
        // does.
        return "MediaDetail{" +
                "uri=" + getUri() +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", duration=" + duration +
                ", size=" + size +
                ", lastModified=" + lastModified +
                '}';
    }

    public void setId(long id) {
        this.mediaId = id;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must match the read order of the Parcel constructor.
        parcel.writeLong(mediaId);
        parcel.writeString(name);
        parcel.writeString(path);
        parcel.writeInt(duration);
        parcel.writeLong(size);
        parcel.writeLong(lastModified);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void loadMetadata(Context context) {
        // On Q and later the row is found by its id through getUri and the path is read from it;
        // before Q the row is found by path and the id is read from it.
        if (MediaUtils.isAndroidQOrLater()) {
            try (Cursor cursor = context.getContentResolver().query(
                    getUri(), new String[]{
                            MediaStore.Files.FileColumns.DURATION,
                            MediaStore.Files.FileColumns.DATA,
                            MediaStore.Files.FileColumns.SIZE,
                            MediaStore.Files.FileColumns.DATE_MODIFIED,
                    }, null, null, null)) {
                // Only the first row is used; with no row every field stays untouched.
                if (cursor != null && cursor.moveToNext()) {
                    int durationColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION);
                    int dataColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    int sizeColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                    int dateColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
                    String path = cursor.getString(dataColumnIndex);
                    int duration = cursor.getInt(durationColumnIndex);
                    long size = cursor.getLong(sizeColumnIndex);

                    File file = new File(path);

                    // A store size of zero or below is replaced by the file length when the file
                    // exists.
                    if (size <= 0 && file.exists()) {
                        size = file.length();
                    }

                    // An unknown duration is retried first from the content URI, then from the
                    // path just read from the store.
                    if (duration <= 0) {
                        duration = MediaUtils.readDurationFromUri(context, getUri());
                        if (duration <= 0) {
                            duration = MediaUtils.readDurationFromPath(context, path);
                        }
                    }

                    // If duration or size is still unknown the method returns before writing
                    // anything, so a half-filled row never replaces the current values.
                    if (duration <= 0 || size <= 0) {
                        return;
                    }

                    // date_modified is stored in seconds
                    long lastModified = Instant.ofEpochMilli(cursor.getLong(dateColumnIndex) * 1000)
                            .atZone(ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli();
                    // Multiplying the seconds by 1000 turns 90 into 90000 milliseconds, and the
                    // zone round trip keeps that number. A zero value falls back to the file's own
                    // time.
                    if (lastModified <= 0)
                        lastModified = file.lastModified();

                    // Fields are written only here, after every check passed; the path from the
                    // store replaces the current one.
                    setPath(path);
                    setDuration(duration);
                    setSize(size);
                    setLastModified(lastModified);
                }
            } catch (Exception e) {
                // Any failure in the query falls back to the file at the current path, filling
                // only fields still zero or below and only when that file exists.
                File file = getFile();

                if (size <= 0 && file.exists()) {
                    setSize(file.length());
                }
                if (duration <= 0 && file.exists()) {
                    setDuration(MediaUtils.readDurationFromPath(context, path));
                }
                if (lastModified <= 0 && file.exists()) {
                    setLastModified(file.lastModified());
                }
            }
        } else {
            // Before Q the row is matched by its DATA column against the current path, in the
            // video or images collection chosen by isVideo.
            try (Cursor cursor = context.getContentResolver().query(
                    isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Files.FileColumns._ID,
                            MediaStore.Files.FileColumns.DURATION,
                            MediaStore.Files.FileColumns.SIZE,
                            MediaStore.Files.FileColumns.DATE_MODIFIED,
                    }, MediaStore.Files.FileColumns.DATA + " LIKE ?",
                    new String[]{path}, null)) {
                if (cursor != null && cursor.moveToNext()) {
                    int idColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                    int durationColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION);
                    int sizeColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                    int dateColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
                    int duration = cursor.getInt(durationColumnIndex);
                    long size = cursor.getLong(sizeColumnIndex);

                    File file = getFile();

                    if (size <= 0 && file.exists()) {
                        size = file.length();
                    }

                    if (duration <= 0) {
                        // getUri still uses the current id here, because setId runs only after the
                        // checks below.
                        duration = MediaUtils.readDurationFromUri(context, getUri());
                        if (duration <= 0) {
                            duration = MediaUtils.readDurationFromPath(context, path);
                        }
                    }

                    if (duration <= 0 || size <= 0) {
                        return;
                    }

                    long lastModified;

                    // The java.time conversion is used only from API level 26 (O); below that the
                    // file's modification time is used instead of the store's.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        lastModified = Instant.ofEpochMilli(cursor.getLong(dateColumnIndex) * 1000)
                                .atZone(ZoneId.systemDefault())
                                .toInstant()
                                .toEpochMilli();
                        if (lastModified <= 0)
                            lastModified = file.lastModified();
                    } else {
                        lastModified = file.lastModified();
                    }

                    // The id from the matched row replaces the current one, so later getUri calls
                    // address that row.
                    setId(cursor.getLong(idColumnIndex));
                    setDuration(duration);
                    setSize(size);
                    setLastModified(lastModified);
                }
            } catch (Exception e) {
                // Same file-based fallback as in the Q branch.
                File file = getFile();

                if (size <= 0 && file.exists()) {
                    setSize(file.length());
                }
                if (duration <= 0 && file.exists()) {
                    setDuration(MediaUtils.readDurationFromPath(context, path));
                }
                if (lastModified <= 0 && file.exists()) {
                    setLastModified(file.lastModified());
                }
            }
        }
    }

    /**
     * Copies all six fields; the strings are shared, but since Strings are immutable, setters on
     * one copy never change the other.
     */
    public MediaDetail(MediaDetail other) {
        this.mediaId = other.mediaId;
        this.name = other.name;
        this.path = other.path;
        this.duration = other.duration;
        this.size = other.size;
        this.lastModified = other.lastModified;
    }
}
