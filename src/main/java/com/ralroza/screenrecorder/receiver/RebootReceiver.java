/*
 * Lets a subclass react when the device shuts down or reboots: register subscribes this receiver
 * to both broadcasts, and each one is forwarded to onReboot.
 */
package com.ralroza.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registered at runtime, like ScreenOffReceiver, for the shutdown and reboot broadcasts.
 */
public abstract class RebootReceiver extends BroadcastReceiver {

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_REBOOT);
        // The receiver is tied to this Context, so unregister must get the same one. Android
        // throws if the receiver is unregistered while it isn't registered.
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public abstract void onReboot(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both actions arrive here alike, so onReboot can't tell a shutdown from a reboot.
        onReboot(context);
    }
}
