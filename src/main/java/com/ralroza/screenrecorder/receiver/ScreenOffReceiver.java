/*
 * Turns the system screen-off broadcast, registered at runtime on a given context, into an
 * onScreenOff callback for subclasses.
 */
package com.ralroza.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ScreenOffReceiver extends BroadcastReceiver {

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public void unregister(Context context) {
        // Context.unregisterReceiver throws IllegalArgumentException if this instance is not
        // registered there.
        context.unregisterReceiver(this);
    }

    public abstract void onScreenOff(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        onScreenOff(context);
    }
}
