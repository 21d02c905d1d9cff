/*
 * Both hooks wait 500 ms before starting the service. The base class finishes the activity right
 * after each hook returns, so the screenshot request is sent after this screen has closed.
 */
package com.ralroza.screenrecorder.activity;

import android.content.Intent;

import com.ralroza.screenrecorder.service.ScreenRecorderService;

/**
 * Asks the recorder service for a screenshot with COMMAND_START_SCREENSHOT, with or without a
 * fresh projection grant.
 */
public class ScreenCapture extends MediaProjectionCreator {

    @Override
    public synchronized void onStartWithoutProjection() {
        runDelayed(this::startScreenshotService, 500);
    }

    @Override
    public synchronized void onProjectionGranted(int projectionResult, Intent projectionData) {
        // Note the argument order: the helper takes the data first, then the result code.
        runDelayed(()->startScreenshotWithProjection(projectionData, projectionResult), 500);
    }

    /**
     * Sends no projection extras. It is used when the service is already busy and no consent was
     * requested.
     */
    public final void startScreenshotService() {
        Intent service = new Intent(ScreenCapture.this, ScreenRecorderService.class);
        service.putExtra(ScreenRecorderService.EXTRA_COMMAND, ScreenRecorderService.COMMAND_START_SCREENSHOT);
        startService(service);
    }

    /**
     * The projection grant travels as the EXTRA_RESULT_DATA and EXTRA_RESULT_CODE extras.
     */
    public final void startScreenshotWithProjection(Intent projectionData, int projectionResult) {
        Intent service = new Intent(ScreenCapture.this, ScreenRecorderService.class);
        service.putExtra(ScreenRecorderService.EXTRA_COMMAND, ScreenRecorderService.COMMAND_START_SCREENSHOT);
        service.putExtra(ScreenRecorderService.EXTRA_RESULT_DATA, projectionData);
        service.putExtra(ScreenRecorderService.EXTRA_RESULT_CODE, projectionResult);
        startService(service);
    }
}
