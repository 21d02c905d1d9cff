package com.ralroza.screenrecorder.activity;

import android.net.Uri;

import app.permission.PermissionListener;

/**
 * Handles the write-permission answer requested by saveImage before Q.
 */
public class ImageCropper$PermissionCallback implements PermissionListener {

    private final ImageCropper imageCropper;

    public ImageCropper$PermissionCallback(ImageCropper imageCropper) {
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
        // Nothing is written, and clearing pendingMedia stops a later crop result from scanning a
        // stale path.
        imageCropper.pendingMedia = null;
    }
}
