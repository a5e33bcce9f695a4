/*
 * Checks through Robolectric that GoogleKeepAliveService.start sends a start intent naming that
 * service, that the service then runs in the foreground with a notification titled "Soc" and the
 * app's own icon, and that stop sends a matching stop request.
 */
package com.fenvitix.auth;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleKeepAliveServiceTest {
    @Test
    public void startRunsInForegroundWithAppLabelAndStopEndsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleKeepAliveService.start(activity);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(GoogleKeepAliveService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start intent without running the service, so the service is
        // built from that intent and driven through onCreate and onStartCommand here, with flags 0
        // and start id 1.
        ServiceController<GoogleKeepAliveService> service =
                Robolectric.buildService(GoogleKeepAliveService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Soc", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(activity.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        // Without this check, the icon assertion would also pass when the app has no icon and both
        // sides are 0.
        assertNotEquals(0, notification.getSmallIcon().getResId());

        GoogleKeepAliveService.stop(activity);
        assertEquals(GoogleKeepAliveService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }
}
