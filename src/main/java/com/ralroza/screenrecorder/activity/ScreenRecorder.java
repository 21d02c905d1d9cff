package com.ralroza.screenrecorder.activity;

import android.content.Intent;

import com.ralroza.screenrecorder.service.ScreenRecorderService;

/**
 * Sends command 1 when the service is not idle and no projection was requested. It sends command
 * 2, with the projection grant, after consent.
 */
public class ScreenRecorder extends MediaProjectionCreator {

    @Override
    public void onStartWithoutProjection() {
        Intent service = new Intent(ScreenRecorder.this, ScreenRecorderService.class);
        service.putExtra("extra_command", 1);
        startService(service);
    }

    @Override
    public void onProjectionGranted(int projectionResult, Intent projectionData) {
        Intent service = new Intent(ScreenRecorder.this, ScreenRecorderService.class);
        service.putExtra("extra_command", 2);
        service.putExtra("recorder_intent_data", projectionData);
        service.putExtra("recorder_intent_result", projectionResult);
        startService(service);
    }
}
