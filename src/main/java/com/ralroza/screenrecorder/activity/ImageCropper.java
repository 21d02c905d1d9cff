/*
 * Shows a crop screen for one media item, then saves the cropped image and returns a CropImage
 * result to the caller. startCropper packs the source and options into a bundle, and onCreate
 * unpacks them and loads the image only after read permission is granted. The crop action asks for
 * a name through RenameDialog, then saveImage writes the crop: on Android Q and later into a
 * pending MediaStore row, earlier into a file path once write permission is granted.
 * onCropImageComplete publishes or scans the output and then calls finishWithResult, which toasts,
 * sets the result and finishes.
 */
package com.ralroza.screenrecorder.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.permission.PermissionListener;
import app.permission.PermissionRequester;
import app.recorder.MediaUtils;
import app.recorder.ui.RenameDialog;

import com.ralroza.cropper.CropImage;
import com.ralroza.cropper.CropImageOptions;
import com.ralroza.cropper.CropImageView;
import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.ads.BannerAds;
import com.ralroza.screenrecorder.model.MediaDetail;

import java.io.File;

public class ImageCropper extends AppCompatActivity implements CropImageView.OnSetImageUriCompleteListener,
        CropImageView.OnCropImageCompleteListener {

    /**
     * Options from the launch bundle; they drive the menu items, the initial crop window and
     * rotation, and the output format, quality and size.
     */
    public CropImageOptions cropOptions;
    public CropImageView cropImageView;
    public BannerAds bannerAds;
    public PermissionRequester permissionHelper;
    /**
     * Set only in saveImage before Android Q and cleared when write permission is denied;
     * onCropImageComplete uses it to decide whether to scan the saved file.
     */
    public MediaDetail pendingMedia;
    /**
     * The item being cropped, read from the launch bundle; its name gives the title and the
     * default save name.
     */
    public MediaDetail sourceMedia;

    /**
     * Start cropping the image
     */
    public static void startCropper(@NonNull Context context, @NonNull MediaDetail source) {
        // Output is JPEG at quality 80, and validate runs on the options before they are bundled.
        CropImageOptions options = new CropImageOptions();
        options.outputCompressFormat = Bitmap.CompressFormat.JPEG;
        options.outputCompressQuality = 80;
        options.validate();
        Intent intent = new Intent(context, ImageCropper.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", source);
        bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", options);
        // Source and options travel inside one nested bundle, which onCreate unpacks under the
        // same keys.
        intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
        context.startActivity(intent);
    }

    /**
     * Does nothing when the item was removed or has no icon; any exception while tinting is
     * printed and ignored.
     */
    private void tintMenuIcon(@NonNull Menu menu, int menuItemId, @ColorInt int color) {
        MenuItem item = menu.findItem(menuItemId);
        Drawable drawable;
        if (item != null && (drawable = item.getIcon()) != null) {
            try {
                // mutate gives this icon its own drawable state, so the color filter does not
                // change other users of the same drawable.
                drawable.mutate();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                item.setIcon(drawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Combines the crop view's current state (original URI, crop points and rectangles, rotation)
     * with the saved URI, error and sample size, and copies the launch extras into the result
     * intent.
     */
    public Intent buildResultIntent(Uri uri, Exception error, int sampleSize) {
        CropImage.ActivityResult result = new CropImage.ActivityResult(cropImageView.getImageUri(),
                uri, error, cropImageView.getCropPoints(), cropImageView.getCropRect(),
                cropImageView.getRotatedDegrees(), cropImageView.getWholeImageRect(), sampleSize);
        Intent intent = new Intent();
        intent.putExtras(getIntent());
        intent.putExtra("CROP_IMAGE_EXTRA_RESULT", result);
        return intent;
    }

    /**
     * Runs on the UI thread after the scan. A null URI means the scanner did not register the
     * file, so a row with its path, names, size and MIME type is inserted directly. An insert
     * failure is printed, and the activity still finishes.
     */
    private void onMediaScanned(@NonNull CropImageView.CropResult result, @NonNull String path,
                                @Nullable Uri uri) {
        if (uri == null) {
            try {
                // Manually add file
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DATA, path);
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, pendingMedia.getName());
                contentValues.put(MediaStore.MediaColumns.TITLE, pendingMedia.getNameWithoutExtension());
                contentValues.put(MediaStore.MediaColumns.SIZE, new File(path).length());
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, pendingMedia.getMimeType());
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finishWithResult(result.getUri(), result.getError(), result.getSampleSize());
    }

    /**
     * Called by RenameDialog with the chosen media. On Q and later the crop is saved at once into
     * a new MediaStore row; earlier it waits for write permission.
     */
    private void saveImage(MediaDetail media) {
        if (MediaUtils.isAndroidQOrLater()) {
            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, media.getName());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, media.getMimeType());
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaUtils.getRelativeDirectory(this, false));
            // IS_PENDING 1 keeps the entry hidden from other apps until the crop is written.
            // onCropImageComplete resets it to 0.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
            // The row id is the last URI segment; for example .../images/media/42 gives id 42.
            media.setId(Long.parseLong(uri.getLastPathSegment()));
            // Completion arrives in onCropImageComplete, which clears IS_PENDING on this URI.
            cropImageView.saveCroppedImageAsync(uri, cropOptions.outputCompressFormat,
                    cropOptions.outputCompressQuality, cropOptions.outputRequestWidth,
                    cropOptions.outputRequestHeight, cropOptions.outputRequestSizeOptions);
        } else {
            // Before Q, nothing is written until the storage permission is granted. pendingMedia
            // also tells onCropImageComplete to scan the file afterwards.
            pendingMedia = media;
            permissionHelper.requestPermissions(new PermissionCallback(this),
                    "android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    public void finishWithResult(Uri uri, Exception error, int sampleSize) {
        // Any error gives result code 204 instead of RESULT_OK, and an error toast instead of the
        // success toast.
        int resultCode = error == null ? RESULT_OK : 204;
        Toast.makeText(this, error == null ? R.string.msg_save_success :
                R.string.error, Toast.LENGTH_SHORT).show();
        setResult(resultCode, buildResultIntent(uri, error, sampleSize));
        finish();
    }

    /**
     * Used for Back, Up and denied read permission; it returns RESULT_CANCELED with no data.
     */
    public void cancelCrop() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelCrop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropper);
        cropImageView = findViewById(R.id.cropImageView);
        bannerAds = findViewById(R.id.banner_ads);
        // Expects the bundle built by startCropper.
        Bundle bundle = getIntent().getBundleExtra("CROP_IMAGE_EXTRA_BUNDLE");
        sourceMedia = bundle.getParcelable("CROP_IMAGE_EXTRA_SOURCE");
        cropOptions = bundle.getParcelable("CROP_IMAGE_EXTRA_OPTIONS");
        permissionHelper = new PermissionRequester(this);
        permissionHelper.setShowNegativeButton(true);
        // Asks for READ_MEDIA_IMAGES on Android 13 and later and READ_EXTERNAL_STORAGE before
        // that. The image loads only once this is granted, and a denial closes the activity.
        permissionHelper.requestPermissions(new PermissionListener() {
            @Override
            public void onGranted() {
                setTitle(sourceMedia.getNameWithoutExtension());
                cropImageView.setImageUriAsync(sourceMedia.getUri());
            }

            @Override
            public void onDenied() {
                cancelCrop();
            }
        }, MediaUtils.isAndroidTiramisuOrLater() ? "android.permission.READ_MEDIA_IMAGES" :
                "android.permission.READ_EXTERNAL_STORAGE");

        // Setup the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The fallback title applies only if none is set yet: cropOptions.activityTitle when
        // non-empty, otherwise the default crop title.
        if (TextUtils.isEmpty(getTitle())) {
            ab.setTitle(TextUtils.isEmpty(cropOptions.activityTitle)
                    ? getString(R.string.crop_image_activity_title)
                    : cropOptions.activityTitle);
        }
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_cropper, menu);
        // With rotation off, both rotate items are removed; with it on, counter rotation also
        // makes the left rotate item visible.
        if (!cropOptions.allowRotation) {
            menu.removeItem(R.id.crop_image_menu_rotate_left);
            menu.removeItem(R.id.crop_image_menu_rotate_right);
        } else {
            if (cropOptions.allowCounterRotation) {
                menu.findItem(R.id.crop_image_menu_rotate_left).setVisible(true);
            }
        }
        if (!cropOptions.allowFlipping) {
            menu.removeItem(R.id.crop_image_menu_flip);
        }
        // A null title keeps the menu's own crop label.
        if (cropOptions.cropMenuCropButtonTitle != null) {
            MenuItem cropItem = menu.findItem(R.id.crop_image_menu_crop);
            cropItem.setTitle(cropOptions.cropMenuCropButtonTitle);
        }
        Drawable cropIcon = null;
        try {
            // An icon id of 0 keeps the menu's icon. If loading fails, cropIcon stays null, so the
            // crop item is not tinted below.
            if (cropOptions.cropMenuCropButtonIcon != 0) {
                cropIcon = ContextCompat.getDrawable(this, cropOptions.cropMenuCropButtonIcon);
                MenuItem cropItem = menu.findItem(R.id.crop_image_menu_crop);
                cropItem.setIcon(cropIcon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A color of 0 means no tint; tintMenuIcon skips items already removed above.
        if (cropOptions.activityMenuIconColor != 0) {
            tintMenuIcon(menu, R.id.crop_image_menu_rotate_left, cropOptions.activityMenuIconColor);
            tintMenuIcon(menu, R.id.crop_image_menu_rotate_right, cropOptions.activityMenuIconColor);
            tintMenuIcon(menu, R.id.crop_image_menu_flip, cropOptions.activityMenuIconColor);
            if (cropIcon != null) {
                tintMenuIcon(menu, R.id.crop_image_menu_crop, cropOptions.activityMenuIconColor);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancelCrop();
            return true;
        }
        if (item.getItemId() == R.id.crop_image_menu_rotate_left) {
            // Left rotation uses the negated step; a rotationDegrees of 90 turns the image by -90.
            cropImageView.rotateImage(-cropOptions.rotationDegrees);
            return true;
        }
        if (item.getItemId() == R.id.crop_image_menu_rotate_right) {
            cropImageView.rotateImage(cropOptions.rotationDegrees);
            return true;
        }
        if (item.getItemId() == R.id.crop_image_menu_flip_horizontally) {
            cropImageView.flipImageHorizontally();
            return true;
        }
        if (item.getItemId() == R.id.crop_image_menu_flip_vertically) {
            cropImageView.flipImageVertically();
            return true;
        }
        if (item.getItemId() == R.id.crop_image_menu_crop) {
            // When cropOptions.noOutputImage is set, the activity finishes at once with no URI and
            // nothing saved. Otherwise it asks for a name; a title "IMG_1" defaults to
            // "IMG_1_cropped".
            if (cropOptions.noOutputImage) {
                finishWithResult(null, null, 1);
            } else {
                // saveImage runs with the MediaDetail the dialog hands back.
                new RenameDialog(this, sourceMedia)
                        .setDefaultName(getTitle() + "_cropped")
                        .setCallback(this::saveImage)
                        .show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The crop view's listeners are set only between onStart and onStop, and are cleared again
        // in onStop.
        cropImageView.setOnSetImageUriCompleteListener(this);
        cropImageView.setOnCropImageCompleteListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        cropImageView.setOnSetImageUriCompleteListener(null);
        cropImageView.setOnCropImageCompleteListener(null);
    }

    // Crop Image View callback
    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        // After a successful load, the saved crop rectangle and rotation are applied. Rotation
        // applies only when cropOptions.initialRotation is 0 or more.
        if (error == null) {
            if (cropOptions.initialCropWindowRectangle != null) {
                cropImageView.setCropRect(cropOptions.initialCropWindowRectangle);
            }
            if (cropOptions.initialRotation > -1) {
                cropImageView.setRotatedDegrees(cropOptions.initialRotation);
            }
        } else {
            // A failed load finishes with the error, so the caller gets result code 204.
            finishWithResult(null, error, 1);
        }
    }

    // Crop Image View callback
    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        // On Q and later, the row inserted by saveImage is published by setting IS_PENDING to 0
        // before finishing.
        if (MediaUtils.isAndroidQOrLater()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(result.getUri(), contentValues, null, null);
            finishWithResult(result.getUri(), result.getError(), result.getSampleSize());
        } else if (pendingMedia != null) {
            // Before Q, the file is scanned so it appears in MediaStore. The scanner calls back on
            // another thread, so onMediaScanned finishes the activity on the UI thread.
            MediaScannerConnection.scanFile(this, new String[]{pendingMedia.getPath()}, null,
                    (path, uri) -> runOnUiThread(() -> onMediaScanned(result, path, uri)));
        } else {
            // Reached before Q when no file save is pending; it finishes with the crop result
            // directly.
            finishWithResult(result.getUri(), result.getError(), result.getSampleSize());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Banner ads follow the activity lifecycle: resumed after super.onResume, paused before
        // super.onPause and destroyed before super.onDestroy.
        bannerAds.resume();
    }

    @Override
    public void onPause() {
        bannerAds.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        bannerAds.destroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both result callbacks pass the request code to permissionHelper, so the listener given
        // to requestPermissions can be called.
        permissionHelper.handleSettingsResult(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.handlePermissionResult(requestCode);
    }

    /**
     * Listener for the pre-Q write permission. It keeps a reference to the activity and reads
     * pendingMedia and cropOptions from it when called.
     */
    public static class PermissionCallback implements PermissionListener {

        private final ImageCropper imageCropper;

        public PermissionCallback(ImageCropper imageCropper) {
            this.imageCropper = imageCropper;
        }

        @Override
        public void onGranted() {
            imageCropper.cropImageView.saveCroppedImageAsync(Uri.parse("file://" +
                            imageCropper.pendingMedia.getPath()),
                    imageCropper.cropOptions.outputCompressFormat,
                    imageCropper.cropOptions.outputCompressQuality,
                    imageCropper.cropOptions.outputRequestWidth,
                    imageCropper.cropOptions.outputRequestHeight,
                    imageCropper.cropOptions.outputRequestSizeOptions);
        }

        @Override
        public void onDenied() {
            // Clearing pendingMedia leaves the activity open with nothing saved, so the crop can
            // be tried again.
            imageCropper.pendingMedia = null;
        }
    }
}
