/*
 * Keeps the process in the foreground with a minimal notification while it runs. An Activity
 * starts it with start and ends it with stop. On start it makes sure a low-importance notification
 * channel exists and posts a notification titled and iconed with the app's own name and icon. If
 * going foreground fails, it stops itself. It supports no binding.
 */
package com.fenvitix.auth;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.fenvitix.foundation.INTLLog;

public class GoogleKeepAliveService extends Service {
    private static final String NOTIFICATION_CHANNEL_ID = "ForegroundService";
    private static final int NOTIFICATION_ID = 1;

    public static void start(Activity activity ) {
        final Intent intent = new Intent(activity, GoogleKeepAliveService.class);
        // A service started this way is expected to call startForeground soon after, which
        // onStartCommand does on every start.
        activity.startForegroundService(intent);
    }
    public static void stop(Activity activity ) {
       final Intent intent = new Intent(activity, GoogleKeepAliveService.class);
        activity.stopService(intent);
    }
    public GoogleKeepAliveService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
       // Returning null refuses binding, so the service only runs through start and stop.
       return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId ) {
        INTLLog.d("GoogleKeepAliveService::onStartCommand");
        try{
            // If this throws, stopSelf ends the service instead of leaving it running without
            // foreground status.
            startForeground(NOTIFICATION_ID, getNotification());
        }catch(Throwable e ){
            INTLLog.e("GoogleKeepAliveService onStartCommand failed: "+e.getMessage());
            stopSelf();
        }
        // Returns the Service default start mode whether or not going foreground succeeded.
        return super.onStartCommand(intent, flags, startId);
    }

    private Notification getNotification() {
        setupNotificationChannel();
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
              .setContentTitle(getApplicationName())
              .setSmallIcon(getApplicationIcon())
              .build();
    }

    private void setupNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel is created only on the first start; later starts reuse it. Its id doubles as
        // its visible name, and IMPORTANCE_MIN keeps it as quiet as possible.
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                  NOTIFICATION_CHANNEL_ID,
                  NOTIFICATION_CHANNEL_ID,
                  NotificationManager.IMPORTANCE_MIN);

            notificationManager.createNotificationChannel(channel);
        }
    }

    private int getApplicationIcon() {
        final PackageManager packageManager = getPackageManager();
        try {
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);

            return applicationInfo.icon;
        } catch(Throwable e ) {
            INTLLog.e("getApplicationIcon failed, cause=" +e.getClass().getSimpleName()+", message="+e.getMessage()+", foreground service may failed to start");
            // 0 is not a valid icon resource, so the notification can be rejected and
            // startForeground can throw; onStartCommand then stops the service.
            return 0;
        }
    }
    private CharSequence getApplicationName() {
        final PackageManager packageManager = getPackageManager();
        try {
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            return applicationInfo.loadLabel(packageManager);
        }catch (Throwable e ){
            INTLLog.e("getApplicationName failed, cause="+e.getClass().getSimpleName()+", message="+e.getMessage());
            // If the label cannot be read, "GoogleAuth" becomes the notification title, so the
            // notification still has text.
            return "GoogleAuth";
        }
    }
}
