package com.ralroza.screenrecorder.activity;

import android.content.Intent;

import com.ralroza.screenrecorder.service.ScreenRecorderService;

/**
 * Sends COMMAND_STOP_RECORDING when the service is not idle and no projection was requested. It
 * sends COMMAND_START_RECORDING, with the projection grant, after consent.
 */
public class ScreenRecorder extends MediaProjectionCreator {

    @Override
    public void onStartWithoutProjection() {
        Intent service = new Intent(ScreenRecorder.this, ScreenRecorderService.class);
        service.putExtra(ScreenRecorderService.EXTRA_COMMAND, ScreenRecorderService.COMMAND_STOP_RECORDING);
        startService(service);
    }

    @Override
    public void onProjectionGranted(int projectionResult, Intent projectionData) {
        Intent service = new Intent(ScreenRecorder.this, ScreenRecorderService.class);
        service.putExtra(ScreenRecorderService.EXTRA_COMMAND, ScreenRecorderService.COMMAND_START_RECORDING);
        service.putExtra(ScreenRecorderService.EXTRA_RESULT_DATA, projectionData);
        service.putExtra(ScreenRecorderService.EXTRA_RESULT_CODE, projectionResult);
        startService(service);
    }
}
