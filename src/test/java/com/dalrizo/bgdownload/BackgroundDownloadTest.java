/*
 * Robolectric tests of the background download plugin: starting its foreground service through the
 * Unity activity, the notification that service shows, and the reference-counted wake lock it
 * holds. Robolectric only records startService intents, so the first test runs the service by hand
 * with a ServiceController. The other tests check that starting fails with no Unity activity and
 * that the wake lock is released only when its count is back at zero.
 */
package com.dalrizo.bgdownload;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    @Test
    public void foregroundServiceHoldsWakeLockUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // startService goes through UnityPlayer.currentActivity; the second test shows it returns
        // false when that is null.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(BackgroundServicePlugin.startService());
        Intent started = shadowApp.getNextStartedService();
        assertEquals(DownloadForegroundService.class.getName(), started.getComponent().getClassName());
        ServiceController<DownloadForegroundService> service =
                Robolectric.buildService(DownloadForegroundService.class, started).create().startCommand(0, 1);
        assertTrue(BackgroundServicePlugin.isServiceRunning());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("资源更新", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The content intent must resolve to the game's main activity, so tapping the notification
        // opens the game.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.dalrizo.soc.SocMainActivity",
                app.getPackageManager().resolveActivity(open, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        WakeLockManager wakeLock = WakeLockManager.getInstance(app);
        assertTrue(wakeLock.isHeld());

        // A second start while running, delivered with start id 2, raises the wake lock count to
        // 2: each start command acquires once.
        assertTrue(BackgroundServicePlugin.startService());
        service.startCommand(0, 2);
        assertEquals(2, wakeLock.getReferenceCount());

        // After the stop request and destroy, the wake lock is expected to be fully released with
        // a count of 0, even though it was acquired twice.
        BackgroundServicePlugin.stopService();
        assertEquals(DownloadForegroundService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(wakeLock.isHeld());
        assertEquals(0, wakeLock.getReferenceCount());
        assertFalse(BackgroundServicePlugin.isServiceRunning());
    }

    @Test
    public void startServiceWithoutUnityActivityFails() {
        UnityPlayer.currentActivity = null;
        assertFalse(BackgroundServicePlugin.startService());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void wakeLockIsReleasedOnlyWhenCountReachesZero() {
        WakeLockManager wakeLock = WakeLockManager.getInstance(RuntimeEnvironment.getApplication());
        // forceRelease resets the shared singleton first, since the earlier test may leave it held
        // or counted.
        wakeLock.forceRelease();
        wakeLock.acquire();
        wakeLock.acquire();
        wakeLock.release();
        assertTrue(wakeLock.isHeld());
        wakeLock.release();
        assertFalse(wakeLock.isHeld());
        // A release at count zero keeps the count at 0 instead of going negative.
        wakeLock.release();
        assertEquals(0, wakeLock.getReferenceCount());
        wakeLock.acquire();
        assertTrue(wakeLock.isHeld());
        wakeLock.forceRelease();
        assertFalse(wakeLock.isHeld());
        assertEquals(0, wakeLock.getReferenceCount());
    }
}
