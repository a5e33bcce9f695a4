/*
 * Checks that BatteryGetter reads the sticky ACTION_BATTERY_CHANGED broadcast through Unity's
 * current activity and converts its extras into level, status, temperature, voltage, plug and
 * health, and that Init fails when no Unity activity is set.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BatteryGetterTest {
    @Test
    public void readsStickyBatteryStateThroughUnityActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Level 45 of scale 50 should give 0.9, temperature 315 in tenths of a degree 31.5, and
        // voltage 4200 mV 4.2 V.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200));
        UnityPlayer.currentActivity = activity;
        BatteryGetter battery = new BatteryGetter();
        // Before Init no battery state has been read, so the status is 0.
        assertEquals(0, battery.GetUnityBatteryStatus());
        assertTrue(battery.Init());
        // Idling the main looper runs anything Init posted to it before the values are read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(0.9f, battery.GetUnityBatteryLevel(), 0.0001f);
        // A charging status is expected to map to 1.
        assertEquals(1, battery.GetUnityBatteryStatus());
        assertEquals(31.5f, battery.GetTemperature(), 0.0001f);
        assertEquals(4.2f, battery.GetVoltage(), 0.0001f);
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, battery.GetPlugged());
        assertEquals(BatteryManager.BATTERY_HEALTH_GOOD, battery.GetHealth());
        battery.Destroy();
    }

    @Test
    public void initFailsWithoutUnityActivity() {
        UnityPlayer.currentActivity = null;
        assertFalse(new BatteryGetter().Init());
    }
}
