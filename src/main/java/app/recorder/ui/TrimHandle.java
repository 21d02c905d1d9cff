/*
 * Models a trim-bar handle: a bitmap sized to the video frame strip, plus an index and the
 * position and offset that drawing and touch code set on it. createHandles builds the pair, the
 * left handle at index 0 and the right at index 1. getHandleWidth reads the width of the first
 * handle.
 */
package app.recorder.ui;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.ralroza.screenrecorder.R;

import java.util.List;
import java.util.Vector;

import app.recorder.BitmapUtils;

public class TrimHandle {
    public Bitmap bitmap;
    public float posX = 0;
    public float posY = 0;
    public int index;
    public int width;
    public int height;
    public float offset;

    public static List<TrimHandle> createHandles(@NonNull Context context) {
        List<TrimHandle> result = new Vector<>();
        int framesHeight = context.getResources().getDimensionPixelSize(R.dimen.frames_video_height);
        for (int index = 0; index < 2; index++) {
            TrimHandle handle = new TrimHandle();
            handle.setIndex(index);
            int resId = index == 0 ? R.drawable.handle_left : R.drawable.handle_right;
            Bitmap bitmap = BitmapUtils.fromDrawable(context, resId);
            // Scales each drawable to the frame strip height, keeping its aspect ratio with
            // integer math: a 40x120 bitmap and a 60px strip give 20x60.
            handle.setBitmap(Bitmap.createScaledBitmap(bitmap,
                    framesHeight * bitmap.getWidth() / bitmap.getHeight(),
                    framesHeight,
                    false));
            result.add(handle);
        }
        return result;
    }

    public static int getHandleWidth(@NonNull List<TrimHandle> handles) {
        // Expects a non-empty list, such as the one createHandles returns; only the left handle's
        // width is read.
        return handles.get(0).getWidth();
    }

    public int getIndex() {
        return index;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getOffset() {
        return offset;
    }

    public float getPosY() {
        return posY;
    }

    public float getPosX() {
        return posX;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Width and height stay in step with the bitmap only through this setter.
     */
    public final void setBitmap(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public final void setIndex(int index) {
        this.index = index;
    }
}
