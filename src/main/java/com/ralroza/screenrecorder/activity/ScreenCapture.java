package com.ralroza.screenrecorder.activity;

import android.content.Intent;

import com.ralroza.screenrecorder.service.ScreenRecorderService;

/**
 * Asks the recorder service for a screenshot with command 6, with or without a fresh projection
 * grant.
 */
public class ScreenCapture extends MediaProjectionCreator {

    @Override
    public synchronized void onStartWithoutProjection() {
        // The runnable fires 500 ms later, after finishWithResult has already finished this
        // activity.
        runDelayed(this::startScreenshotService, 500);
    }

    @Override
    public synchronized void onProjectionGranted(int projectionResult, Intent projectionData) {
        runDelayed(()->startScreenshotWithProjection(projectionData, projectionResult), 500);
    }

    public final void startScreenshotService() {
        Intent service = new Intent(ScreenCapture.this, ScreenRecorderService.class);
        service.putExtra("extra_command", 6);
        startService(service);
    }

    /**
     * The projection grant travels as the recorder_intent_data and recorder_intent_result extras.
     */
    public final void startScreenshotWithProjection(Intent projectionData, int projectionResult) {
        Intent service = new Intent(ScreenCapture.this, ScreenRecorderService.class);
        service.putExtra("extra_command", 6);
        service.putExtra("recorder_intent_data", projectionData);
        service.putExtra("recorder_intent_result", projectionResult);
        startService(service);
    }
}
