/*
 * Foreground service that turns the consent result into a MediaProjection and hands it to the
 * tool. Only starts whose Intent carries the "data" extra do anything. Those starts create the
 * low-importance "soc" channel, go foreground with notification id 1, build the projection from
 * the stored consent Intent, and pass it to SocScreenshotTool.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.util.Log;

// To keep screenshot task working in the background
public class SocScreenshotService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("SocScreenShot","SocScreenshotService onStartCommand");

        if (intent.hasExtra("data"))
        {
            // Create channel
            NotificationChannel socChannel = new NotificationChannel("soc", "SOC_SCREENSHOT", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(socChannel);

            // Create notification
            Notification notification = new Notification.Builder(this, "soc").build();
            // The service goes foreground before the projection is requested, because the platform
            // requires screen capture to run under a foreground service.
            startForeground(1, notification);

            Intent data = intent.getParcelableExtra("data");

            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // RESULT_OK is passed as a constant because the fragment forwards only approved
            // results.
            MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, data);

            SocScreenshotTool.getInstance().onMediaProjectionCreatedFromService(mediaProjection);
        }

        // If the process is killed, the service is not recreated, since the consent Intent would
        // not be delivered again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.i("SocScreenShot","SocScreenshotService onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent){
        // The service is started only, never bound.
        return null;
    }
}
