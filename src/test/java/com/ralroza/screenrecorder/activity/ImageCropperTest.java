/*
 * Robolectric tests of the image cropper activity, run in native graphics mode so bitmaps hold
 * real pixels. screenshot stores a four-colour PNG under the screenshot folder, and start opens
 * the cropper on it from a host activity; startLoaded also grants read access and waits until the
 * view shows the image. drag turns image coordinates into touches, cropAndConfirm saves through
 * the rename dialog, and assertImage decodes the written JPEG and samples the middle of each
 * quarter. The tests cover the permission wait, the pending-row save, turns and flips, the pre-Q
 * file path, cancelling, a load error and the crop window's limits.
 */
package com.ralroza.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ralroza.cropper.CropImage;
import com.ralroza.cropper.CropImageView;
import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.model.MediaDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import app.recorder.MediaUtils;

/**
 * Crops a 200x100 PNG screenshot of four coloured quarters: red, green on top, blue, white below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropperTest {
    /**
     * Quarters are read left to right and top to bottom, so index i lies at column i % 2 and row i
     * / 2.
     */
    private static final int[] QUARTERS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

    private MediaDetail screenshot() throws Exception {
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(QUARTERS[i]);
            // For i = 3 this fills (100, 50) to (200, 100), the bottom-right quarter.
            canvas.drawRect(i % 2 * 100, i / 2 * 50, i % 2 * 100 + 100, i / 2 * 50 + 50, paint);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "shot.png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, MediaUtils.getRelativeDirectory(app, false));
        Uri uri = resolver.insert(images, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // DATA is read back because the store, not the test, chooses the file path; duration, size
        // and time stay 0.
        return new MediaDetail(ContentUris.parseId(uri), "shot.png", query(uri, MediaStore.MediaColumns.DATA), 0, 0, 0);
    }

    private String query(Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            // A missing row fails here instead of returning null.
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /** Starts the cropper as the screenshot menu does, from a host activity. */
    private ImageCropper start(MediaDetail detail) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImageCropper.startCropper(host, detail);
        // The cropper is built from the intent startCropper asked the host to start, so it
        // receives exactly the extras the app passes.
        return Robolectric.buildActivity(ImageCropper.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private ImageCropper startLoaded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ImageCropper cropper = start(screenshot());
        // A non-null whole-image rectangle means the image is loaded, and a positive width means
        // layout has run, which drag needs to map its points.
        await(() -> cropper.cropImageView.getWholeImageRect() != null && cropper.cropImageView.getWidth() > 0);
        return cropper;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Sleeping before each idle lets work on other threads post its result; after about five
        // seconds the final assertTrue fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Drags on the view between two points given in the unturned image's pixels. */
    private static void drag(CropImageView view, float fromX, float fromY, float toX, float toY) {
        Matrix toView = new Matrix();
        // The mapping assumes the image is fitted and centred: in a 400x400 view the scale is 2,
        // the image spans y 100 to 300, and image point (50, 25) lands at (100, 150).
        toView.setRectToRect(new RectF(0, 0, 200, 100), new RectF(0, 0, view.getWidth(), view.getHeight()),
                Matrix.ScaleToFit.CENTER);
        float[] p = {fromX, fromY, toX, toY};
        toView.mapPoints(p);
        // All three events share time 0 and one pointer, and the move jumps straight to the end
        // point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[2], p[3], 0));
    }

    private static CropImage.ActivityResult result(ImageCropper cropper) {
        return shadowOf(cropper).getResultIntent().getParcelableExtra("CROP_IMAGE_EXTRA_RESULT");
    }

    /** Confirms the proposed name in the rename dialog the crop item opens. */
    private static void cropAndConfirm(ImageCropper cropper) {
        shadowOf(cropper).clickMenuItem(R.id.crop_image_menu_crop);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The proposed name is the source's display name without its extension plus _cropped.
        assertEquals("shot_cropped", ((EditText) dialog.findViewById(R.id.et_file_name)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Checks the size and, at the middle of each quarter, the colour (quarters as QUARTERS' indices). */
    private static void assertImage(InputStream in, int width, int height, int... quarters) throws Exception {
        byte[] bytes = in.readAllBytes();
        // The saved bytes are expected to be JPEG in every test, whatever the source's type.
        assertEquals(0xD8, bytes[1] & 0xFF); // JPEG start of image
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(width + "x" + height, saved.getWidth() + "x" + saved.getHeight());
        for (int i = 0; i < 4; i++) {
            // Samples each quarter's centre: in a 150x75 result, quarter 1 is read at (37 + 75,
            // 18) = (112, 18).
            int pixel = saved.getPixel(width / 4 + i % 2 * width / 2, height / 4 + i / 2 * height / 2);
            int expected = QUARTERS[quarters[i]];
            for (int shift = 0; shift < 24; shift += 8) {
                // The blue, green and red bytes may each differ by up to 24, which absorbs JPEG
                // colour loss; alpha is not compared.
                assertEquals(expected >> shift & 0xFF, pixel >> shift & 0xFF, 24);
            }
        }
    }

    @Test
    public void draggedWindowIsSavedAsPendingRowThenPublished() throws Exception {
        ImageCropper cropper = start(screenshot());
        assertNull(cropper.cropImageView.getImageUri()); // waits for read permission
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The arrays are empty, so the cropper's reaction can only come from the permission now
        // granted.
        cropper.onRequestPermissionsResult(1111, new String[0], new int[0]);
        await(() -> cropper.cropImageView.getWholeImageRect() != null && cropper.cropImageView.getWidth() > 0);
        // The title is the display name without its extension.
        assertEquals("shot", cropper.getTitle().toString());

        // The first drag pulls the top-left corner to (50, 25), giving (50, 25, 200, 100); the
        // second moves the window by (-100, 20), and the edges stop it at x 0 and y 100, leaving
        // (0, 25, 150, 100).
        drag(cropper.cropImageView, 0, 0, 50, 25);     // resize by the top-left corner
        drag(cropper.cropImageView, 125, 60, 25, 80);  // move: stops at the left and bottom edges
        assertEquals(new Rect(0, 25, 150, 100), cropper.cropImageView.getCropRect());

        cropAndConfirm(cropper);
        // The saved row is expected to take the id right after the source's, the only other row.
        Uri saved = ContentUris.withAppendedId(images, cropper.sourceMedia.getId() + 1);
        // The row stays pending while it is written and is published before the cropper finishes.
        assertEquals("1", query(saved, MediaStore.MediaColumns.IS_PENDING));
        await(cropper::isFinishing);
        assertEquals("0", query(saved, MediaStore.MediaColumns.IS_PENDING));
        assertEquals(MediaUtils.getRelativeDirectory(app, false), query(saved, MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(app.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        CropImage.ActivityResult result = result(cropper);
        assertEquals(saved, result.uri);
        assertEquals(new Rect(0, 25, 150, 100), result.cropRect);
        // The crop keeps its full 150x75 size, and the four quarters keep their places.
        assertImage(resolver.openInputStream(saved), 150, 75, 0, 1, 2, 3);
    }

    @Test
    public void menuRotationsAndFlipsTurnTheSavedImage() throws Exception {
        ImageCropper cropper = startLoaded();
        // Right, right, left leaves one right turn of 90 degrees; the two vertical flips cancel,
        // leaving one horizontal flip.
        int[] items = {R.id.crop_image_menu_rotate_right, R.id.crop_image_menu_rotate_right,
                R.id.crop_image_menu_rotate_left, R.id.crop_image_menu_flip_horizontally,
                R.id.crop_image_menu_flip_vertically, R.id.crop_image_menu_flip_vertically};
        for (int item : items) {
            shadowOf(cropper).clickMenuItem(item);
        }
        // Turned right once and mirrored: the image is transposed, the window still covers it all.
        assertEquals(90, cropper.cropImageView.getRotatedDegrees());
        assertEquals(new Rect(0, 0, 200, 100), cropper.cropImageView.getCropRect());
        cropAndConfirm(cropper);
        await(cropper::isFinishing);
        assertEquals(90, result(cropper).rotation);
        // The result is 100x200 with red and white still on their diagonal and green and blue
        // swapped, as a transpose gives.
        assertImage(resolver.openInputStream(result(cropper).uri), 100, 200, 0, 2, 1, 3);
    }

    /** The platform's scanner, which answers on a thread of its own; this one has no row to give. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowThreadedScanner {
        /**
         * scanFile records these for the test to check after the cropper finishes.
         */
        static String scanned;
        static boolean finishedOnScanThread;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) throws InterruptedException {
            // The callback gets a null URI on a separate thread, and the finishing state is read
            // as soon as it returns; the test expects false there, so finishing must come later
            // through the main looper.
            Thread thread = new Thread(() -> {
                callback.onScanCompleted(paths[0], null);
                finishedOnScanThread = ((Activity) context).isFinishing();
            });
            thread.start();
            // Joining makes scanFile return only after the callback has run.
            thread.join();
            scanned = paths[0];
        }
    }

    @Test
    @Config(shadows = ShadowThreadedScanner.class)
    public void beforeQWriteWaitsForStoragePermissionThenScansFile() throws Exception {
        ImageCropper cropper = startLoaded();
        // Pulling the bottom-right corner from (200, 100) to (100, 50) shrinks the window to the
        // red quarter, (0, 0, 100, 50).
        drag(cropper.cropImageView, 200, 100, 100, 50); // bottom-right corner in: the red quarter
        // An SDK level of P sends the save down the pre-Q file path that needs storage permission;
        // the finally block sets the level back for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            cropAndConfirm(cropper);
            File file = new File(cropper.pendingMedia.getPath());
            assertEquals("shot_cropped.png", file.getName());
            // The target path is chosen at once, but nothing is written until storage permission
            // is granted.
            assertFalse(file.exists());

            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            cropper.onRequestPermissionsResult(1111, new String[0], new int[0]);
            await(cropper::isFinishing);
            assertEquals(file.getPath(), ShadowThreadedScanner.scanned);
            assertFalse(ShadowThreadedScanner.finishedOnScanThread);
            assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
            // A 100x50 image that is red throughout confirms the crop.
            assertImage(new FileInputStream(file), 100, 50, 0, 0, 0, 0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void backOrUpCancelsWithoutWriting() throws Exception {
        ImageCropper up = startLoaded();
        shadowOf(up).clickMenuItem(android.R.id.home);
        // The second cropper reuses the same source row, so it inserts nothing new.
        ImageCropper back = start(up.sourceMedia);
        back.onBackPressed();
        for (ImageCropper cropper : new ImageCropper[]{up, back}) {
            assertTrue(cropper.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
        }
        try (Cursor cursor = resolver.query(images, null, null, null, null)) {
            // Only the source row remains: neither way of cancelling wrote anything.
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void loadErrorEndsWithError() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // An id and a path that match no stored image, so loading fails.
        ImageCropper cropper = start(new MediaDetail(404, "gone.png", "/gone.png", 0, 0, 0));
        await(cropper::isFinishing);
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // The cropper ends with code 204 rather than OK or cancelled, and its result carries the
        // error.
        assertEquals(204, shadowOf(cropper).getResultCode());
        assertNotNull(result(cropper).error);
    }

    @Test
    public void windowStaysInsideImageAndKeepsItsMinimumSize() throws Exception {
        CropImageView view = startLoaded().cropImageView;
        // Resizing stops at two handles' width (48 dp on screen) and at the image's edges.
        drag(view, 200, 50, -50, 50);
        Rect rect = view.getCropRect();
        float scale = view.getWidth() / 200f;
        assertEquals(48 * view.getResources().getDisplayMetrics().density, rect.width() * scale, scale);
        // Dragging the bottom-right corner out past the image grows the window only to the whole
        // image.
        drag(view, rect.right, 100, 300, 300);
        assertEquals(new Rect(0, 0, 200, 100), view.getCropRect());

        // setCropRect clamps as well: a bottom of 300 is cut to the image's 100.
        view.setCropRect(new Rect(10, 20, 60, 300));
        assertEquals(new Rect(10, 20, 60, 100), view.getCropRect());
    }
}
