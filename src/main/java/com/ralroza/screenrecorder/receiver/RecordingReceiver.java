/*
 * Lets screens follow the recorder's state through an in-process local broadcast.
 * notifyStatusChanged sends a bare action, and each registered subclass, on receipt, asks
 * ScreenRecorderService for the current state and gets one of three callbacks. register and
 * unregister are meant to be paired on the same instance.
 */
package com.ralroza.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralroza.screenrecorder.service.ScreenRecorderService;

public abstract class RecordingReceiver extends BroadcastReceiver {

    public static void notifyStatusChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.ralroza.intent.action.ACTION_RECORDING_STATUS_CHANGED")
        );
    }

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this,
                new IntentFilter("com.ralroza.intent.action.ACTION_RECORDING_STATUS_CHANGED"));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public abstract void onRecordingStart();

    public abstract void onRecordingPause();

    public abstract void onRecordingStop();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent carries no data, so the state is read at receipt time, checked in the order
        // recording, paused, idle; no callback fires if none holds.
        if (ScreenRecorderService.isRecording()) {
            onRecordingStart();
        } else if (ScreenRecorderService.isPaused()) {
            onRecordingPause();
        } else if (ScreenRecorderService.isIdle()) {
            onRecordingStop();
        }
    }
}
