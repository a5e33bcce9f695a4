/*
 * A foreground service that keeps the process in foreground state with a persistent,
 * low-importance notification and holds a partial wake lock while it is alive. onCreate records
 * the static instance, creates the notification channel and calls startForeground, and it stops
 * the service if that call throws. Each onStartCommand retries foreground promotion if needed and
 * then adds one reference on the shared WakeLockManager. onDestroy drops every reference at once
 * through forceRelease, so repeated starts do not leave the lock held after the service ends.
 * START_NOT_STICKY means the system does not recreate the service on its own after killing the
 * process.
 */
package com.dalrizo.bgdownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * 下载前台服务
 * 保持后台下载时应用不被系统杀死
 */
public class DownloadForegroundService extends Service {
    
    private static final String TAG = "DownloadForegroundService";
    private static final String CHANNEL_ID = "download_service_channel";
    private static final String CHANNEL_NAME = "资源更新";
    /**
     * Id given to startForeground; the service posts only this one notification.
     */
    private static final int NOTIFICATION_ID = 1001;
    
    /**
     * Process-wide singleton; other code that calls WakeLockManager.getInstance shares the same
     * lock and count.
     */
    private WakeLockManager wakeLockManager;
    /**
     * True only between a successful startForeground and the matching stopForeground, so
     * stopForeground runs at most once per promotion.
     */
    private boolean foregroundStarted = false;
    
    /**
     * Set in onCreate and cleared in onDestroy; isRunning reports on it.
     */
    private static DownloadForegroundService instance;
    
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.d(TAG, "Created");
        
        wakeLockManager = WakeLockManager.getInstance(this);
        createNotificationChannel();
        // If startForeground throws, the service stops itself rather than staying started without
        // a foreground notification.
        if (!startAsForeground()) {
            stopSelf();
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Start");
        // Skipped when onCreate already promoted the service; otherwise promotion is tried again
        // before any wake lock is taken.
        if (!foregroundStarted) {
            if (!startAsForeground()) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        
        if (wakeLockManager != null) {
            // Every start command adds a reference. For example, three starts leave the count at
            // 3, and only forceRelease in onDestroy clears all of them in one call.
            wakeLockManager.acquire();
            Log.d(TAG, "Start，Get WakeLock");
        } else {
            Log.e(TAG, "WakeLockManager is null");
        }

        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // The system calls this when a time-limited foreground service type runs out of time. The
        // service leaves foreground state, and stopSelf then leads to onDestroy, which releases
        // the wake lock.
        Log.w(TAG, "FGS timeout reached, force stopping. startId=" + startId + " type=" + fgsType);
        if (foregroundStarted) {
            // Passing true also removes the notification.
            stopForeground(true);
            foregroundStarted = false;
        }
        stopSelf();
    }
    
    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroy");
        
        if (wakeLockManager != null) {
            // 每次启动都会增加引用计数，服务销毁时需全部释放
            wakeLockManager.forceRelease();
        }
        
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        
        // Cleared before super.onDestroy, so isRunning turns false as soon as teardown begins.
        instance = null;
        super.onDestroy();
    }
    
    private void createNotificationChannel() {
        // Creating a channel with an id that already exists does not add a second channel, so
        // running this on every onCreate is harmless.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW  // 低级别，不会鸣声
        );
        
        channel.setDescription("game_download");
        channel.setShowBadge(false);
        
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
            Log.d(TAG, "NotificationChannel Created");
        }
    }
    
    private Notification createNotification() {
        // Launcher intent limited to this package, so tapping the notification opens the app's own
        // launcher entry.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_IMMUTABLE is required for PendingIntents on recent Android targets;
        // FLAG_UPDATE_CURRENT reuses the request-code-0 PendingIntent and replaces its contents.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            flags
        );
        
        // The title reuses the channel name; setOngoing keeps the user from swiping the
        // notification away while the service is in foreground.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(CHANNEL_NAME)
            .setContentText("资源正在更新中...")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentIntent(pendingIntent)
            .setOngoing(true)  // 不可删除通知
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    private boolean startAsForeground() {
        // Building and posting the notification both run inside this try, for example when the
        // system refuses a foreground start; the false result makes both callers stop the service.
        try {
            Notification notification = createNotification();
            startForeground(NOTIFICATION_ID, notification);
            foregroundStarted = true;
            Log.d(TAG, "Foreground started");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed: " + e.getMessage());
            return false;
        }
    }
    
    // 判断服务是否已创建
    public static boolean isRunning() {
        // True from onCreate until onDestroy, even if foreground promotion failed in between.
        return instance != null;
    }
}
