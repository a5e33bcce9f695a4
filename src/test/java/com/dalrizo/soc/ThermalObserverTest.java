/*
 * Checks ThermalObserver's reads of thermal state before Init, while its listener is registered
 * and after Destroy, plus the status cached by its headroom monitor. DevicePower makes
 * PowerManager reject a second registration of the same listener, so calling Init twice shows the
 * observer does not register again. Status changes reach the listener through the main looper, so
 * the first test idles it before reading.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.os.Looper;
import android.os.PowerManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThermalObserverTest.DevicePower.class)
public class ThermalObserverTest {
    /** The device's PowerManager refuses a listener that is already registered. */
    @Implements(PowerManager.class)
    public static class DevicePower extends ShadowPowerManager {
        @Implementation
        @Override
        protected void addThermalStatusListener(Object listener) {
            // Checks the listeners ShadowPowerManager tracks, so a duplicate throws before the
            // parent would add it again.
            if (getThermalStatusListeners().contains(listener)) {
                throw new IllegalArgumentException("Listener already registered");
            }
            super.addThermalStatusListener(listener);
        }
    }

    @Test
    public void statusFromListenerUntilDestroy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PowerManager power = activity.getSystemService(PowerManager.class);
        UnityPlayer.currentActivity = activity;
        ThermalObserver thermal = new ThermalObserver();
        // Before Init, the listener-fed status reads -1, the current status NONE and the headroom
        // 0.
        assertEquals(-1, thermal.GetThermalStatus());
        assertEquals(PowerManager.THERMAL_STATUS_NONE, thermal.GetCurrentThermalStatus());
        assertEquals(0.0f, thermal.GetThermalHeadroom(0), 0.0f);

        assertTrue(thermal.Init());
        // A second Init must also succeed without registering the listener again, or DevicePower
        // would throw.
        assertTrue(thermal.Init());
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // Idling delivers the status change to the registered listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, thermal.GetThermalStatus());
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, thermal.GetCurrentThermalStatus());
        assertEquals(power.getThermalHeadroom(0), thermal.GetThermalHeadroom(0), 0.0f);

        // After Destroy the listener gets no more changes, so the status stays SEVERE, while the
        // current status and headroom read as they did before Init.
        thermal.Destroy();
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, thermal.GetThermalStatus());
        assertEquals(PowerManager.THERMAL_STATUS_NONE, thermal.GetCurrentThermalStatus());
        assertEquals(0.0f, thermal.GetThermalHeadroom(0), 0.0f);
    }

    @Test
    public void headroomMonitorCachesCurrentStatus() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ThermalObserver thermal = new ThermalObserver();
        assertTrue(thermal.Init());
        shadowOf(activity.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        // The loop below polls every 100 ms for up to 8 seconds until the monitor's cached status
        // turns MODERATE.
        thermal.StartMonitorHeadroom(1);
        long end = System.currentTimeMillis() + 8000;
        while (thermal.GetThermalStatusCache() != PowerManager.THERMAL_STATUS_MODERATE && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Destroy runs before the assertion, so the monitor is stopped even when the wait timed
        // out.
        thermal.Destroy();
        assertEquals(PowerManager.THERMAL_STATUS_MODERATE, thermal.GetThermalStatusCache());
    }
}
