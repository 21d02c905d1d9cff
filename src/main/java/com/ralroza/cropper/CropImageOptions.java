/*
 * A mutable set of crop settings that a caller fills, checks with validate() and sends as a
 * Parcelable. Enums cross the parcel by name and are rebuilt with valueOf, booleans travel as the
 * ints 1 or 0, and the Rect travels as a nested Parcelable. The Parcel constructor must read the
 * fields in exactly the order writeToParcel writes them. The defaults write JPEG at quality 90,
 * with no resizing and rotate steps of 90 degrees.
 */
package com.ralroza.cropper;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The settings ImageCropper receives in its start bundle.
 */
public class CropImageOptions implements Parcelable {

    /** Activity title used when none is set yet; empty means the default crop title. */
    public String activityTitle = "";
    /** Colour the menu icons are tinted with; 0 leaves them as they are. */
    public int activityMenuIconColor;
    /** Format the cropped image is written in. */
    public Bitmap.CompressFormat outputCompressFormat = Bitmap.CompressFormat.JPEG;
    /** Compression quality, 0 to 100. */
    public int outputCompressQuality = 90;
    /** Requested output width and height; 0 keeps the cropped size. */
    public int outputRequestWidth;
    /**
     * Checked together with outputRequestWidth in validate(). CropImageView's RESIZE_INSIDE uses
     * the pair only when both are above 0.
     */
    public int outputRequestHeight;
    /** How outputRequestWidth and outputRequestHeight are applied to the cropped image. */
    public CropImageView.RequestSizeOptions outputRequestSizeOptions = CropImageView.RequestSizeOptions.NONE;
    /** Crop finishes at once without saving anything. */
    public boolean noOutputImage;
    /** Crop window set after the image loads, in image pixels; null keeps the whole image. */
    public Rect initialCropWindowRectangle;
    /** Rotation set after the image loads; -1 keeps the image as it is. */
    public int initialRotation = -1;
    /** Rotate and flip menu items are offered. */
    public boolean allowRotation = true;
    public boolean allowFlipping = true;
    /** Rotate left is shown as well as rotate right. */
    public boolean allowCounterRotation;
    /** Degrees a rotate menu item turns by. */
    public int rotationDegrees = 90;
    /** Title of the crop menu item; null keeps the menu's own. */
    public String cropMenuCropButtonTitle;
    /** Icon resource of the crop menu item; 0 keeps the menu's own. */
    public int cropMenuCropButtonIcon;

    public CropImageOptions() {
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    protected CropImageOptions(Parcel in) {
        activityTitle = in.readString();
        activityMenuIconColor = in.readInt();
        // Rebuilt from the written name, so a name that is not in the enum throws
        // IllegalArgumentException.
        outputCompressFormat = Bitmap.CompressFormat.valueOf(in.readString());
        outputCompressQuality = in.readInt();
        outputRequestWidth = in.readInt();
        outputRequestHeight = in.readInt();
        outputRequestSizeOptions = CropImageView.RequestSizeOptions.valueOf(in.readString());
        // Nonzero means true, matching the 1 or 0 that writeToParcel writes.
        noOutputImage = in.readInt() != 0;
        // Comes back null when no initial window was set, since writeParcelable records a null.
        initialCropWindowRectangle = in.readParcelable(Rect.class.getClassLoader());
        initialRotation = in.readInt();
        allowRotation = in.readInt() != 0;
        allowFlipping = in.readInt() != 0;
        allowCounterRotation = in.readInt() != 0;
        rotationDegrees = in.readInt();
        cropMenuCropButtonTitle = in.readString();
        cropMenuCropButtonIcon = in.readInt();
    }

    public static final Creator<CropImageOptions> CREATOR = new Creator<CropImageOptions>() {
        @Override
        public CropImageOptions createFromParcel(Parcel in) {
            return new CropImageOptions(in);
        }

        @Override
        public CropImageOptions[] newArray(int size) {
            return new CropImageOptions[size];
        }
    };

    /**
     * Checks the values before they are bundled, so a bad option fails where it is set rather
     * than in the cropper.
     */
    public void validate() {
        // For example, 101 or -1 throws here, while 0 and 100 pass.
        if (outputCompressQuality < 0 || outputCompressQuality > 100) {
            throw new IllegalArgumentException("Quality must be 0 to 100");
        }
        // Both ends pass: 0 gives a rotate step that turns nothing, and 360 gives a full turn.
        if (rotationDegrees < 0 || rotationDegrees > 360) {
            throw new IllegalArgumentException("Rotation step must be 0 to 360 degrees");
        }
        // 0 is allowed and means no requested size.
        if (outputRequestWidth < 0 || outputRequestHeight < 0) {
            throw new IllegalArgumentException("Requested size must not be negative");
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(activityTitle);
        dest.writeInt(activityMenuIconColor);
        // Written by name and read back with valueOf, so renaming an enum constant breaks parcels
        // written before the rename.
        dest.writeString(outputCompressFormat.name());
        dest.writeInt(outputCompressQuality);
        dest.writeInt(outputRequestWidth);
        dest.writeInt(outputRequestHeight);
        dest.writeString(outputRequestSizeOptions.name());
        dest.writeInt(noOutputImage ? 1 : 0);
        dest.writeParcelable(initialCropWindowRectangle, flags);
        dest.writeInt(initialRotation);
        dest.writeInt(allowRotation ? 1 : 0);
        dest.writeInt(allowFlipping ? 1 : 0);
        dest.writeInt(allowCounterRotation ? 1 : 0);
        dest.writeInt(rotationDegrees);
        dest.writeString(cropMenuCropButtonTitle);
        // The last field. A new field must go at the same position in both this writer and the
        // Parcel constructor.
        dest.writeInt(cropMenuCropButtonIcon);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
