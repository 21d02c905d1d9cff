/*
 * Screenshot list: type 1 picks the screenshot layout, collection and loader, and the floating
 * button starts a screen capture.
 */
package com.ralroza.screenrecorder.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralroza.screenrecorder.activity.MediaProjectionCreator;
import com.ralroza.screenrecorder.activity.ScreenCapture;

public class Screenshots extends MediaList {
    @Override
    public int getMediaType() {
        return 1;
    }

    public final void startScreenCapture(View view) {
        Intent intent = MediaProjectionCreator.createIntent(activity, ScreenCapture.class);
        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set after super.onViewCreated, which assigns fab.
        fab.setOnClickListener(this::startScreenCapture);
    }
}
