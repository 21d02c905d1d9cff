/*
 * Forwards a command number from its launch intent to ScreenRecorderService and finishes at once
 * without setting a layout.
 */
package com.ralroza.screenrecorder.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.screenrecorder.service.ScreenRecorderService;

public class DummyActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // -1 marks a missing extra; then no service is started and the activity just finishes.
        int command = intent.getIntExtra(ScreenRecorderService.EXTRA_COMMAND, -1);
        if (command != -1)
            startService(new Intent(this, ScreenRecorderService.class)
                    .putExtra(ScreenRecorderService.EXTRA_COMMAND, command));
        finish();
    }

}
