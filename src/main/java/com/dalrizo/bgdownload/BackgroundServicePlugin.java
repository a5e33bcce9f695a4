/*
 * Static entry points that start and stop DownloadForegroundService from the current Unity
 * activity and report whether that service exists. startService and stopService both take the
 * application context from UnityPlayer.currentActivity and send an explicit intent for the
 * service. They log failures instead of throwing, and startService also reports them as false.
 * isServiceRunning reads the service's static instance, so it shows whether onCreate has run
 * without a later onDestroy, not whether a start request was accepted. updateNotification only
 * writes a warning.
 */
package com.dalrizo.bgdownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * 后台前台服务插件
 */
public class BackgroundServicePlugin {
    
    private static final String TAG = "BackgroundServicePlugin";
    
    /**
     * Returns true once the start request has been handed to the system, before the service is
     * created; returns false when there is no current activity or when any step throws.
     */
    public static boolean startService() {
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                Log.e(TAG, "currentActivity is null");
                return false;
            }
            
            Context context = activity.getApplicationContext();
            
            // 使用前台服务
            {
                Intent intent = new Intent(context, DownloadForegroundService.class);
                // After startForegroundService, the service has to call startForeground promptly;
                // DownloadForegroundService does this in onCreate.
                context.startForegroundService(intent);
                Log.d(TAG, "Android 8.0+ use startForegroundService");
            }
            
            Log.d(TAG, "Background service start request sent");
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to start service: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Stopping with the same explicit intent leads to the service's onDestroy, which
     * force-releases the wake lock and removes the notification.
     */
    public static void stopService() {
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                Log.e(TAG, "currentActivity is null");
                return;
            }
            
            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, DownloadForegroundService.class);
            context.stopService(intent);
            
            Log.d(TAG, "Background service stop request sent");
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop service: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    public static boolean isServiceRunning() {
        try {
            // Any exception here is reported as not running.
            return DownloadForegroundService.isRunning();
        } catch (Exception e) {
            Log.e(TAG, "Failed to check service status: " + e.getMessage());
            return false;
        }
    }
    
    public static void updateNotification(String text, String bigText) {
        // 该接口已废弃，调用将被忽略
        try {
            // Both arguments are ignored except that text is copied into the warning log.
            Log.w(TAG, "updateNotification is deprecated and ignored: " + text);
        } catch (Exception e) {
            Log.e(TAG, "Failed to update notification: " + e.getMessage());
        }
    }
}
