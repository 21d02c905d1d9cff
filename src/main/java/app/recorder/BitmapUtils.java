/*
 * Renders a drawable resource into a new ARGB_8888 bitmap of the drawable's own size.
 */
package app.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public abstract class BitmapUtils {

    /**
     * Draws the drawable resource into a new bitmap of its intrinsic size.
     */
    public static Bitmap fromDrawable(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // A drawable with no intrinsic size, such as a colour, reports -1. The floor of 1 keeps
        // createBitmap from throwing on a zero or negative size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
