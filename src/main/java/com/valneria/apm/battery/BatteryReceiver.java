/*
 * Handles battery-change and connectivity broadcasts for a BatteryMonitor, and acts only while the
 * monitor's enabled flag is set. Battery extras are stored in BatteryDataStore and forwarded to
 * native code, while a connectivity change forwards the current network-state pair instead. Any
 * Exception inside onReceive is caught and logged, so none propagates to the caller.
 */
package com.valneria.apm.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.valneria.apm.apm.ApmSettings;
import com.valneria.apm.apm.BatteryDataStore;
import com.valneria.apm.apm.NetworkStateUtil;
import com.valneria.apm.jni.TApmNativeHelper;
import com.valneria.apm.utils.Logger;
import com.valneria.apm.utils.Pair;

class BatteryReceiver extends BroadcastReceiver {

    final BatteryMonitor monitor;

    BatteryReceiver(BatteryMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            String action = intent.getAction();
            String logMessage = "";
            // When the monitor is disabled, nothing is read or forwarded for either action; only a
            // debug line is logged.
            if (monitor.enabled) {
                // A null action throws here and ends in the catch below as a logged error. A
                // battery broadcast that arrives while battery collection is off in ApmSettings
                // falls through to the else branch and is dropped silently.
                if (action.equals(Intent.ACTION_BATTERY_CHANGED) && ApmSettings.getInstance()
                        .isBatteryEnabled()) {
                    // Each extra defaults to 0 when it is absent. Temperature is in tenths of a
                    // degree Celsius, so 312 means 31.2.
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0); // 充电状态
                    int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0); // 电池健康状况
                    int batteryPercent = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0); // 当前电池剩余电量
                    int batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0); // 电池总电量
                    int plugState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0); // 当前电池电压（mV）
                    int temperature = intent
                            .getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0); // 当前电池温度

                    BatteryDataStore.getInstance().setPlugged(plugState);
                    BatteryDataStore.getInstance().setVoltage(voltage);
                    BatteryDataStore.getInstance().setTemperature(temperature);

                    TApmNativeHelper.postBatteryInfo(1, status,
                            health, batteryPercent, batteryScale, plugState,
                            voltage, temperature);
                    logMessage = String
                            .format("Receivce Battery msg: %d %d %d %d %d %d %d", status, health,
                                    batteryPercent, batteryScale, plugState, voltage,
                                    temperature);

                } else {
                    // Network changes return without the debug log at the end, and any other
                    // action reaching this branch is ignored.
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        if (context == null) {
                            Logger.error("Context is null, network type changed");
                            return;
                        }

                        Pair<Integer, Boolean> networkInfo = NetworkStateUtil.getNetworkState(context);
                        TApmNativeHelper.postNetworkState(networkInfo.getFirst(), networkInfo.getSecond());
                    }
                    return;
                }
            } else {
                logMessage = "receive intent, but background";
            }
            Logger.debug(logMessage);
        } catch (Exception ex) {
            Logger.error("Broadcast error: " + ex.getMessage());
        }
    }

}
