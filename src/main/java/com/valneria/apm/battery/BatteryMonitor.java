package com.valneria.apm.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Registers the BatteryReceiver for battery and connectivity changes. While enabled is false the
 * receiver posts nothing.
 */
public class BatteryMonitor {

    volatile boolean enabled = true;

    private final BatteryReceiver receiver = new BatteryReceiver(this);

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(receiver);
    }
}
