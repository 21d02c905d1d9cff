/*
 * Resets the preferences singleton and the recording state before the real application start-up,
 * so no test sees state left behind by an earlier one.
 */
package com.ralroza.screenrecorder;

import com.ralroza.screenrecorder.service.ScreenRecorderService;

import app.recorder.PrefsManager;

/**
 * Robolectric runs this in place of MainApplication (its "Test" name prefix): the app's static
 * state is reset, so each test starts like a fresh launch of the app.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        PrefsManager.mInstance = null;
        ScreenRecorderService.recordingState = 1;
        super.onCreate();
    }
}
