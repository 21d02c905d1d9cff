/*
 * A holder class that cannot be instantiated. Its nested ActivityResult is the Parcelable a
 * finished crop puts into its result intent. writeToParcel and the Parcel constructor write and
 * read the fields in one fixed order, which both must keep.
 */
package com.ralroza.cropper;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds what a finished crop hands back to the caller.
 */
public final class CropImage {

    private CropImage() {
    }

    /**
     * The outcome put into the result intent: the source and saved images, the error if any, and
     * the window, rotation and whole image in the source image's pixels.
     */
    public static class ActivityResult implements Parcelable {
        public final Uri originalUri;
        public final Uri uri;
        /**
         * Null on success. It is sent with writeSerializable, which works because Throwable is
         * Serializable.
         */
        public final Exception error;
        /**
         * The window's four corners as eight x,y floats. createFloatArray also carries a null
         * array back as null.
         */
        public final float[] cropPoints;
        public final Rect cropRect;
        public final int rotation;
        public final Rect wholeImageRect;
        /**
         * The 1/n fraction the source was decoded at, so a reader can tell the resolution of the
         * saved image.
         */
        public final int sampleSize;

        public ActivityResult(Uri originalUri, Uri uri, Exception error, float[] cropPoints,
                              Rect cropRect, int rotation, Rect wholeImageRect, int sampleSize) {
            this.originalUri = originalUri;
            this.uri = uri;
            this.error = error;
            this.cropPoints = cropPoints;
            this.cropRect = cropRect;
            this.rotation = rotation;
            this.wholeImageRect = wholeImageRect;
            this.sampleSize = sampleSize;
        }

        /**
         * Fields are read in the order writeToParcel writes them.
         */
        protected ActivityResult(Parcel in) {
            // Each read must match the write order; a field read out of turn makes every later
            // field come from the wrong bytes.
            originalUri = in.readParcelable(Uri.class.getClassLoader());
            uri = in.readParcelable(Uri.class.getClassLoader());
            error = (Exception) in.readSerializable();
            cropPoints = in.createFloatArray();
            cropRect = in.readParcelable(Rect.class.getClassLoader());
            rotation = in.readInt();
            wholeImageRect = in.readParcelable(Rect.class.getClassLoader());
            sampleSize = in.readInt();
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                return new ActivityResult(in);
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(originalUri, flags);
            dest.writeParcelable(uri, flags);
            dest.writeSerializable(error);
            dest.writeFloatArray(cropPoints);
            dest.writeParcelable(cropRect, flags);
            dest.writeInt(rotation);
            dest.writeParcelable(wholeImageRect, flags);
            dest.writeInt(sampleSize);
        }

        @Override
        public int describeContents() {
            // No file descriptors are held, so no flags are reported.
            return 0;
        }
    }
}
