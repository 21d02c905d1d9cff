/*
 * Runs the android.hardware.Camera preview inside a SurfaceView. start() opens the first camera
 * whose facing matches, stop() releases it, and the SurfaceHolder callbacks track whether a
 * surface exists. The preview begins when the second of the two is ready, the open camera or the
 * created surface. When the surface goes, the preview stops while the camera stays held.
 */
package com.ralroza.cameraview;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * A live preview of the device camera on the given facing, 0 back or 1 front. The camera is held
 * only between start() and stop(); the preview runs while the view also has a surface.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private int facing;
    /**
     * Index of the opened camera, kept so startPreview can read its orientation. It stays -1 until
     * start() finds a camera.
     */
    private int cameraId = -1;
    private Camera camera;
    /**
     * Tracked because start() may run before or after surfaceCreated, and the preview begins only
     * when both have happened.
     */
    private boolean hasSurface;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public int getFacing() {
        return facing;
    }

    /**
     * A running preview is reopened on the camera of the new facing.
     */
    public void setFacing(int facing) {
        this.facing = facing;
        // Only a held camera is swapped. Otherwise the new facing takes effect at the next
        // start().
        if (camera != null) {
            stop();
            start();
        }
    }

    public void start() {
        // When a camera is already open, a second call keeps it. When no camera has this facing,
        // the loop ends and nothing opens.
        if (camera != null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // CameraInfo uses the same numbers: CAMERA_FACING_BACK 0, CAMERA_FACING_FRONT 1.
            if (info.facing == facing) {
                try {
                    camera = Camera.open(i);
                    cameraId = i;
                } catch (RuntimeException e) {
                    // The camera is busy or not permitted: the view stays empty, the caller goes on.
                    return;
                }
                if (hasSurface) startPreview();
                return;
            }
        }
    }

    public void stop() {
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void startPreview() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Turns the sensor image upright for the current display rotation; the front camera is
        // mirrored, so its angle is counted the other way.
        int degrees = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation() * 90;
        // For example, a back camera mounted at 90 with the display at rotation 1 (90 degrees)
        // gives (90 - 90 + 360) % 360 = 0. A front camera at 270 with rotation 0 gives (360 - 270)
        // % 360 = 90.
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360);
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        // The camera is kept open so that surfaceCreated can restart the preview on a new surface
        // without another start().
        if (camera != null) camera.stopPreview();
    }
}
