/*
 * Collects the device's manufacturer, model and SDK level from Build, and the app's own version
 * name and code from its package info.
 */
package com.valneria.apm.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.valneria.apm.utils.Logger;

/**
 * The device and app facts that cloud-control rules are matched against.
 */
public class DeviceInfo {
    public String appVersionName = "";
    public int appVersionCode = 0;
    public String manufacturer = Build.MANUFACTURER;
    public String model = Build.MODEL;
    public int osVersion = Build.VERSION.SDK_INT;

    public DeviceInfo(Context context) {
        // If the package lookup fails, the version fields keep "" and 0 and the error is only
        // logged.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionName = info.versionName;
            // The long version code keeps the major version in its high 32 bits; the int cast
            // keeps only the low versionCode part.
            appVersionCode = (int) info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("DeviceInfo: " + e.getMessage());
        }
    }
}
