/*
 * A custom View that decodes an image from a uri on a background thread, shows it fitted and
 * centred, and lets the user drag a crop window over it. Three coordinate spaces meet here: source
 * pixels; the decoded bitmap, which is the source divided by sampleSize; and the turned image,
 * whose bounds start at 0,0. imageMatrix maps the bitmap to the turned image, toSource maps turned
 * coordinates back to source pixels, and toView fits the turned image into the view. The window is
 * kept in turned coordinates, so every rotation and flip goes through transform, which moves image
 * and window together. Saving draws the window's area on a worker thread and reports to the
 * listener on the main thread.
 */
package com.ralroza.cropper;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows an image fitted into the view with a crop window over it. A press inside the window moves
 * it, a press on an edge or corner resizes it, and the window never leaves the image. Rotation and
 * flips turn the image and the window together, so the window keeps covering the same pixels.
 */
public class CropImageView extends View {

    /** Longest side an image is decoded at; a larger one is decoded at a power-of-two fraction. */
    private static final int MAX_SIDE = 4096;
    /**
     * Edge bits for grab. MOVE has all four set (1|2|4|8), so a whole-window move is told apart
     * from any single edge or corner.
     */
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 15;

    /**
     * Worker threads post load and save results here, so view state and listeners are touched only
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Translucent black drawn over the image outside the window.
     */
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint();
    /** How far from an edge, in view pixels, a press still grabs it. */
    private final float handleSize;

    /** Maps the decoded bitmap onto the turned image, whose bounds start at 0,0. */
    private final Matrix imageMatrix = new Matrix();
    /** The crop window in turned image coordinates. */
    private final RectF window = new RectF();
    private Bitmap bitmap;
    /**
     * Power of two the bitmap was decoded down by; 1 means full size.
     */
    private int sampleSize = 1;
    /**
     * Kept between 0 and 359 by rotateImage.
     */
    private int degrees;
    private Uri imageUri;
    /** The edges the current press moves (MOVE: all four). */
    private int grab;
    /**
     * Last touch point in turned image coordinates, so each move drags by the difference since the
     * previous event.
     */
    private float lastX, lastY;
    private OnSetImageUriCompleteListener loadListener;
    private OnCropImageCompleteListener cropListener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 24 dp in view pixels. onTouchEvent converts it to image units with mapRadius.
        handleSize = 24 * density;
        dimPaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        loadListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    /**
     * Decodes the image off the main thread and reports through the OnSetImageUriCompleteListener.
     * On success the window covers the whole image, unturned.
     */
    public void setImageUriAsync(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        // Decoding runs on its own thread. The view's fields change only in onLoaded, which is
        // posted back to the main thread.
        new Thread(() -> {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            try {
                Bitmap decoded = decode(resolver, uri, opts);
                handler.post(() -> onLoaded(uri, decoded, opts.inSampleSize, null));
            } catch (Exception e) {
                // On failure the current image and window are kept; only imageUri changes, and the
                // listener gets the error.
                handler.post(() -> onLoaded(uri, null, 1, e));
            }
        }).start();
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options opts)
            throws IOException {
        // The first pass reads only the size, so a huge image is never fully loaded just to choose
        // its sample size.
        opts.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, opts);
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        // Doubles the sample until the longest side fits. For 10000 x 6000, 10000/1 and 10000/2
        // are over 4096 but 10000/4 = 2500 is not, so the image is decoded at about 2500 x 1500
        // with sample 4.
        while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) {
            opts.inSampleSize *= 2;
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            Bitmap decoded = BitmapFactory.decodeStream(in, null, opts);
            // decodeStream returns null for data it cannot read as an image. The exception sends
            // that case down the error path.
            if (decoded == null) {
                throw new IOException("Not an image: " + uri);
            }
            return decoded;
        }
    }

    private void onLoaded(Uri uri, Bitmap decoded, int sample, Exception error) {
        imageUri = uri;
        if (error == null) {
            bitmap = decoded;
            sampleSize = sample;
            degrees = 0;
            imageMatrix.reset();
            // A new image starts unturned, with the window on the whole bitmap.
            window.set(bounds());
            invalidate();
        }
        if (loadListener != null) {
            loadListener.onSetImageUriComplete(this, uri, error);
        }
    }

    public Uri getImageUri() {
        return imageUri;
    }

    /**
     * The window's corners as shown (top-left, top-right, bottom-right, bottom-left) in the source
     * image's pixels.
     */
    public float[] getCropPoints() {
        float[] points = {window.left, window.top, window.right, window.top,
                window.right, window.bottom, window.left, window.bottom};
        // Corners are mapped one by one, so their order follows the window as shown. For example,
        // after a 90-degree clockwise turn the shown top-left corner maps to the bottom-left of
        // the covered source area.
        toSource().mapPoints(points);
        return points;
    }

    /** The source image's pixels the window covers. */
    public Rect getCropRect() {
        RectF area = new RectF(window);
        // mapRect returns the bounding box, so a turned or flipped window still yields a rectangle
        // whose left is below its right.
        toSource().mapRect(area);
        Rect rect = new Rect();
        area.round(rect);
        return rect;
    }

    /** Sets the window to a rectangle in the source image's pixels, cut to the image. */
    public void setCropRect(Rect rect) {
        window.set(rect);
        Matrix toImage = new Matrix(imageMatrix);
        // preScale applies before imageMatrix. Source pixels are first divided down to bitmap
        // pixels and then turned as shown.
        toImage.preScale(1f / sampleSize, 1f / sampleSize);
        toImage.mapRect(window);
        // A rectangle wholly outside the image leaves the window on the whole image.
        if (!window.intersect(bounds())) {
            window.set(bounds());
        }
        invalidate();
    }

    /** The source image's size (the decoded size scaled back up); null until an image loads. */
    public Rect getWholeImageRect() {
        // For example, a 2500 x 1500 bitmap with sample 4 reports 10000 x 6000.
        return bitmap == null ? null
                : new Rect(0, 0, bitmap.getWidth() * sampleSize, bitmap.getHeight() * sampleSize);
    }

    public int getRotatedDegrees() {
        return degrees;
    }

    public void setRotatedDegrees(int degrees) {
        // Turns by the difference. Setting 90 from 270 turns by -180, and degrees ends at 90.
        rotateImage(degrees - this.degrees);
    }

    /** Turns the image and its window clockwise by deg (counter-clockwise when negative). */
    public void rotateImage(int deg) {
        // Normalised into 0 to 359 even for negative steps. From 0, a step of -90 gives (-90 % 360
        // + 360) % 360 = 270.
        degrees = ((degrees + deg) % 360 + 360) % 360;
        Matrix turn = new Matrix();
        turn.setRotate(deg);
        transform(turn);
    }

    /** Mirrors the image and its window left to right. */
    public void flipImageHorizontally() {
        Matrix mirror = new Matrix();
        mirror.setScale(-1, 1);
        transform(mirror);
    }

    /** Mirrors the image and its window top to bottom. */
    public void flipImageVertically() {
        Matrix mirror = new Matrix();
        mirror.setScale(1, -1);
        transform(mirror);
    }

    /**
     * Draws the window's pixels, turned as shown, into a new bitmap and writes it to uri off the
     * main thread; the outcome goes to the OnCropImageCompleteListener. RESIZE_INSIDE shrinks the
     * result to fit width x height, keeping its proportions.
     */
    public void saveCroppedImageAsync(Uri uri, Bitmap.CompressFormat format, int quality, int width,
                                      int height, RequestSizeOptions options) {
        ContentResolver resolver = getContext().getContentResolver();
        // The bitmap reference, a copy of the matrix, the rounded window and the sample are
        // captured on the main thread, so later touches or turns don't change what the worker
        // draws. The window is in turned bitmap units, so the output has the decoded resolution,
        // which the sample in CropResult describes.
        Bitmap source = bitmap;
        Matrix matrix = new Matrix(imageMatrix);
        Rect area = new Rect();
        window.round(area);
        int sample = sampleSize;
        new Thread(() -> {
            Exception error = null;
            try (OutputStream out = resolver.openOutputStream(uri)) {
                // The scale only shrinks, because the min with 1 keeps a window smaller than the
                // request at its own size. For example, a 2000 x 1000 area asked to fit 500 x 500
                // scales by 0.25 to 500 x 250.
                float scale = options == RequestSizeOptions.RESIZE_INSIDE && width > 0 && height > 0
                        ? Math.min(1f, Math.min((float) width / area.width(),
                        (float) height / area.height())) : 1f;
                Bitmap crop = Bitmap.createBitmap(Math.round(area.width() * scale),
                        Math.round(area.height() * scale), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(crop);
                canvas.scale(scale, scale);
                // Moves the window's top-left corner to the canvas origin. Drawing the bitmap
                // through imageMatrix then puts exactly the window's pixels, turned as shown, onto
                // the new bitmap.
                canvas.translate(-area.left, -area.top);
                canvas.drawBitmap(source, matrix, bitmapPaint);
                crop.compress(format, quality, out);
            } catch (Exception e) {
                error = e;
            }
            // Built after try-with-resources has closed the stream, so the listener runs only once
            // writing has ended.
            CropResult result = new CropResult(uri, error, sample);
            handler.post(() -> {
                if (cropListener != null) {
                    cropListener.onCropImageComplete(this, result);
                }
            });
        }).start();
    }

    /**
     * Applies change to the image and the window, then shifts both so the image's bounds start at
     * 0,0 again.
     */
    private void transform(Matrix change) {
        RectF turned = bounds();
        change.mapRect(turned);
        // For example, turning a 400 x 300 image by 90 maps its bounds to x -300..0 and y 0..400.
        // The shift of +300 brings them back to 0..300 by 0..400.
        change.postTranslate(-turned.left, -turned.top);
        imageMatrix.postConcat(change);
        // The window gets the same change, shift included, so it stays over the same pixels.
        change.mapRect(window);
        invalidate();
    }

    /** The turned image's bounds; empty before an image loads. */
    private RectF bounds() {
        RectF rect = bitmap == null ? new RectF()
                : new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Before any turn imageMatrix is the identity, and the bounds equal the bitmap's size.
        imageMatrix.mapRect(rect);
        return rect;
    }

    /** Maps turned image coordinates to the source image's pixels. */
    private Matrix toSource() {
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        // postScale after invert: turned coordinates first go back to bitmap pixels, then up by
        // sampleSize to source pixels.
        inverse.postScale(sampleSize, sampleSize);
        return inverse;
    }

    /** Fits the turned image into the view, centred. */
    private Matrix toView() {
        Matrix matrix = new Matrix();
        // CENTER keeps the aspect ratio and leaves empty bars along the sides the image doesn't
        // fill.
        matrix.setRectToRect(bounds(), new RectF(0, 0, getWidth(), getHeight()),
                Matrix.ScaleToFit.CENTER);
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        Matrix toView = toView();
        canvas.save();
        canvas.concat(toView);
        canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);
        canvas.restore();
        // The window is mapped to view pixels after the restore, because the dim bands and the
        // border are drawn in plain view coordinates.
        RectF shown = new RectF(window);
        toView.mapRect(shown);
        // Dims the image around the window.
        canvas.drawRect(0, 0, getWidth(), shown.top, dimPaint);
        canvas.drawRect(0, shown.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, shown.top, shown.left, shown.bottom, dimPaint);
        canvas.drawRect(shown.right, shown.top, getWidth(), shown.bottom, dimPaint);
        canvas.drawRect(shown, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        Matrix fromView = new Matrix();
        // Touches are converted to turned image coordinates, so grabbing and dragging work in the
        // same space as window.
        toView().invert(fromView);
        float[] point = {event.getX(), event.getY()};
        fromView.mapPoints(point);
        // The handle size in image units. For example, with the image shown at half size, 48 view
        // pixels become 96 image pixels.
        float reach = fromView.mapRadius(handleSize);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            grab = grabAt(point[0], point[1], reach);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && grab != 0) {
            // A resized window keeps sides of at least twice the grab reach, which is 48 dp as
            // shown.
            drag(point[0] - lastX, point[1] - lastY, 2 * reach);
            invalidate();
        }
        lastX = point[0];
        lastY = point[1];
        // Returning false for a down press that grabs nothing means the view receives no further
        // events of that gesture.
        return grab != 0;
    }

    /** The edges within reach of the press, or MOVE for a press inside the window away from them. */
    private int grabAt(float x, float y, float reach) {
        // The press must lie within the window's height plus reach. A vertical edge is therefore
        // grabbed only near its length, not anywhere along its line.
        boolean besideX = y > window.top - reach && y < window.bottom + reach;
        boolean besideY = x > window.left - reach && x < window.right + reach;
        int edges = 0;
        // Left wins over right when both are within reach, as in a very narrow window. Top wins
        // over bottom in the same way.
        if (besideX && Math.abs(x - window.left) < reach) {
            edges |= LEFT;
        } else if (besideX && Math.abs(x - window.right) < reach) {
            edges |= RIGHT;
        }
        if (besideY && Math.abs(y - window.top) < reach) {
            edges |= TOP;
        } else if (besideY && Math.abs(y - window.bottom) < reach) {
            edges |= BOTTOM;
        }
        // For example, a press near the top-left corner sets LEFT and TOP (3), so both edges move.
        // A press outside the window and away from all edges gives 0.
        return edges == 0 && window.contains(x, y) ? MOVE : edges;
    }

    /**
     * Moves the grabbed edges by dx, dy. The image's bounds win over everything, so the window
     * stays inside; a resized window stays at least min wide and high.
     */
    private void drag(float dx, float dy, float min) {
        RectF b = bounds();
        if (grab == MOVE) {
            // Each step is clamped to the room left before the image's edge, so at a border the
            // window slides along it and the other axis still moves.
            window.offset(Math.max(b.left - window.left, Math.min(dx, b.right - window.right)),
                    Math.max(b.top - window.top, Math.min(dy, b.bottom - window.bottom)));
            return;
        }
        if ((grab & LEFT) != 0) {
            // The left edge stops min short of the right edge and never passes the image's left
            // bound. The image bound is applied last, so it wins over the minimum size.
            window.left = Math.max(b.left, Math.min(window.left + dx, window.right - min));
        }
        if ((grab & RIGHT) != 0) {
            window.right = Math.min(b.right, Math.max(window.right + dx, window.left + min));
        }
        if ((grab & TOP) != 0) {
            window.top = Math.max(b.top, Math.min(window.top + dy, window.bottom - min));
        }
        if ((grab & BOTTOM) != 0) {
            window.bottom = Math.min(b.bottom, Math.max(window.bottom + dy, window.top + min));
        }
    }

    /** How saveCroppedImageAsync applies the requested width and height. */
    public enum RequestSizeOptions {
        /**
         * NONE saves at the window's own size.
         */
        NONE, RESIZE_INSIDE
    }

    /** Told when setImageUriAsync has finished; error is null on success. */
    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    /** Told when saveCroppedImageAsync has finished writing. */
    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** The outcome of saveCroppedImageAsync. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;
        private final int sampleSize;

        public CropResult(Uri uri, Exception error, int sampleSize) {
            this.uri = uri;
            this.error = error;
            this.sampleSize = sampleSize;
        }

        /** The uri written to. */
        public Uri getUri() {
            return uri;
        }

        /** The error, or null when the image was written. */
        public Exception getError() {
            return error;
        }

        /** The fraction (1/n) of the source size the image was decoded and saved at. */
        public int getSampleSize() {
            return sampleSize;
        }
    }
}
