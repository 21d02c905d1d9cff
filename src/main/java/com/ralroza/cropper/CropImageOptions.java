package com.ralroza.cropper;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The settings ImageCropper receives in its start bundle. The short field names are the ones the
 * activity reads.
 */
public class CropImageOptions implements Parcelable {

    /** Activity title used when none is set yet; empty means the default crop title. */
    public String I = "";
    /** Colour the menu icons are tinted with; 0 leaves them as they are. */
    public int J;
    /** Format the cropped image is written in. */
    public Bitmap.CompressFormat L = Bitmap.CompressFormat.JPEG;
    /** Compression quality, 0 to 100. */
    public int M = 90;
    /** Requested output width and height; 0 keeps the cropped size. */
    public int N;
    public int O;
    /** How N and O are applied to the cropped image. */
    public CropImageView.RequestSizeOptions P = CropImageView.RequestSizeOptions.NONE;
    /** Crop finishes at once without saving anything. */
    public boolean Q;
    /** Crop window set after the image loads, in image pixels; null keeps the whole image. */
    public Rect R;
    /** Rotation set after the image loads; -1 keeps the image as it is. */
    public int S = -1;
    /** Rotate and flip menu items are offered. */
    public boolean T = true;
    public boolean U = true;
    /** Rotate left is shown as well as rotate right. */
    public boolean V;
    /** Degrees a rotate menu item turns by. */
    public int W = 90;
    /** Title of the crop menu item; null keeps the menu's own. */
    public String Z;
    /** Icon resource of the crop menu item; 0 keeps the menu's own. */
    public int a0;

    public CropImageOptions() {
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    protected CropImageOptions(Parcel in) {
        I = in.readString();
        J = in.readInt();
        L = Bitmap.CompressFormat.valueOf(in.readString());
        M = in.readInt();
        N = in.readInt();
        O = in.readInt();
        P = CropImageView.RequestSizeOptions.valueOf(in.readString());
        Q = in.readInt() != 0;
        R = in.readParcelable(Rect.class.getClassLoader());
        S = in.readInt();
        T = in.readInt() != 0;
        U = in.readInt() != 0;
        V = in.readInt() != 0;
        W = in.readInt();
        Z = in.readString();
        a0 = in.readInt();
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
    public void a() {
        if (M < 0 || M > 100) {
            throw new IllegalArgumentException("Quality must be 0 to 100");
        }
        if (W < 0 || W > 360) {
            throw new IllegalArgumentException("Rotation step must be 0 to 360 degrees");
        }
        if (N < 0 || O < 0) {
            throw new IllegalArgumentException("Requested size must not be negative");
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(I);
        dest.writeInt(J);
        dest.writeString(L.name());
        dest.writeInt(M);
        dest.writeInt(N);
        dest.writeInt(O);
        dest.writeString(P.name());
        dest.writeInt(Q ? 1 : 0);
        dest.writeParcelable(R, flags);
        dest.writeInt(S);
        dest.writeInt(T ? 1 : 0);
        dest.writeInt(U ? 1 : 0);
        dest.writeInt(V ? 1 : 0);
        dest.writeInt(W);
        dest.writeString(Z);
        dest.writeInt(a0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
