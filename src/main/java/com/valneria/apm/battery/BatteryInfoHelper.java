/*
 * Reads battery and power-save state from Android system services, keeping the BatteryManager and
 * PowerManager in static fields that are fetched lazily from the first Context passed in and
 * reused by every later call. getCurrentNow returns one current sample, reportBatteryInfo pushes a
 * snapshot to BatteryDataStore and the native layer, and isPowerSaveMode combines the platform
 * flag with vendor-specific settings.
 */
package com.valneria.apm.battery;

import android.content.Context;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.valneria.apm.apm.BatteryDataStore;
import com.valneria.apm.jni.TApmNativeHelper;
import com.valneria.apm.utils.Logger;

public class BatteryInfoHelper {

    /**
     * Shared by getCurrentNow and reportBatteryInfo: whichever runs first fills it, and after that
     * any later caller's Context is ignored.
     */
    private static BatteryManager batteryManager;
    private static PowerManager powerManager;

    public static int getCurrentNow(Context context) {
        try {
            if (batteryManager == null) {
                batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            }

            return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        } catch (Exception e) {
        }

        // Any exception is swallowed and becomes 0, including a null Context on the first call, so
        // callers cannot tell a failure from a zero reading.
        return 0;
    }
    
    public static void reportBatteryInfo(Context context, boolean isSupportCurrent) {
        if (context == null) {
            return;
        }
        try {

            if (batteryManager == null) {
                batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            }
            int batteryPercent = batteryManager.getIntProperty(
                    BatteryManager.BATTERY_PROPERTY_CAPACITY); // 当前电池剩余电量百分比（0-100）
            int currentAverage = batteryManager.getIntProperty(
                    BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
            int currentNow = batteryManager.getIntProperty(
                    BatteryManager.BATTERY_PROPERTY_CURRENT_NOW); //瞬时电流

            // The charge counter is queried only when the caller says it is supported; otherwise 0
            // is sent in its place.
            int chargeCounter = isSupportCurrent ? batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER) : 0;
            
            BatteryDataStore.getInstance().setCapacity(batteryPercent);

            int batteryStatus = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS); // 充电状态
            BatteryDataStore.getInstance().setPlugged(batteryStatus);

            // This path passes 2 as the first argument, while the broadcast receiver passes 1 with
            // a different argument layout. The two trailing zeros fill the last slots, for which
            // this path has no values.
            TApmNativeHelper.postBatteryInfo(2, batteryStatus, batteryPercent, currentAverage, currentNow, chargeCounter, 0, 0);

            Logger.debug(String.format("battery info : %d %d %d %d %d", batteryStatus, batteryPercent, currentAverage, currentNow, chargeCounter));
        } catch (Exception e) {
            Logger.error("PerfDataBattery Exception ocurred");
        }
    }

    public static boolean isPowerSaveMode(Context context, String manufacturer){
        boolean powerSaveMode = false;
        try{
            if (powerManager == null) {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }
            if (powerManager != null) {
                powerSaveMode = powerManager.isPowerSaveMode();

                if (!powerSaveMode) {
                    // The vendor settings are consulted only when the platform flag is false, and
                    // manufacturer must be non-null here because equalsIgnoreCase is called on it.
                    // Matching ignores case, so "HUAWEI" also takes this branch.
                    if (manufacturer.equalsIgnoreCase("Huawei") || manufacturer.equalsIgnoreCase("Honor")) {
                        int status = Settings.System.getInt(context.getContentResolver(), "SmartModeStatus");
                        if (status == 4) {
                            powerSaveMode = true;
                        }

                    } else if (manufacturer.equalsIgnoreCase("Xiaomi")) {
                        int status = Settings.System.getInt(context.getContentResolver(), "POWER_SAVE_MODE_OPEN");
                        if (status == 1) {
                            powerSaveMode = true;
                        }
                    }
                }


            }

        } catch (Settings.SettingNotFoundException e) {
            Logger.debug( e.getMessage());
        }
        Logger.debug("Battery Mode : "+ powerSaveMode);
        return powerSaveMode;
    }
}
