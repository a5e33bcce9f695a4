/*
 * Drives BatteryMonitor and BatteryInfoHelper through Robolectric's shadow system services and
 * broadcasts, then checks what they post to TApmNativeHelper. Each entry in its calls list is read
 * as a method name followed by its arguments. The tests cover four things: the battery-changed
 * broadcast, gated by the enabled flag and by registration; the connectivity broadcast; readings
 * taken from BatteryManager properties; and power-save detection from platform and vendor
 * settings.
 */
package com.valneria.apm.battery;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.valneria.apm.apm.BatteryDataStore;
import com.valneria.apm.jni.TApmNativeHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBatteryManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // calls is static and shared by all tests, so it is emptied before each one, because the
        // indexes the tests read assume an empty list.
        TApmNativeHelper.calls.clear();
    }

    /**
     * Receivers run on the main looper, so the looper is idled after sending to make them finish
     * before the caller checks calls.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryBroadcastReachesNativeOnlyWhileEnabledAndRegistered() {
        BatteryMonitor monitor = new BatteryMonitor();
        monitor.register(app);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 310);
        broadcast(battery);
        assertEquals(1, TApmNativeHelper.calls.size());
        // The extras are posted in the order status, health, level, scale, plugged, voltage,
        // temperature, with the constants as numbers: CHARGING is 2, HEALTH_GOOD is 2 and
        // PLUGGED_AC is 1. Level 90 and scale 200 pass unchanged rather than as a percentage, and
        // the leading 1 comes from none of the extras.
        assertArrayEquals(new Object[]{"postBatteryInfo", 1, 2, 2, 90, 200, 1, 4100, 310}, TApmNativeHelper.calls.get(0));

        // With enabled false the same broadcast still arrives, but nothing is posted, so the count
        // stays at 1.
        monitor.enabled = false;
        broadcast(battery);
        assertEquals(1, TApmNativeHelper.calls.size());

        monitor.enabled = true;
        // After unregister, the receiver gets nothing even with enabled set back to true, so the
        // count again stays at 1.
        monitor.unregister(app);
        broadcast(battery);
        assertEquals(1, TApmNativeHelper.calls.size());
    }

    @Test
    public void connectivityChangePostsNetworkState() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new BatteryMonitor().register(app);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The type comes from the shadow's active NetworkInfo, and the connected flag is posted as
        // true.
        assertArrayEquals(new Object[]{"postNetworkState", ConnectivityManager.TYPE_WIFI, true}, TApmNativeHelper.calls.get(0));
    }

    @Test
    public void reportBatteryInfoPostsManagerReadings() {
        ShadowBatteryManager battery = shadowOf(app.getSystemService(BatteryManager.class));
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, -300);
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -250);
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3000000);
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);

        // The calls run with the flag true, then false, then with a null context. The null-context
        // call posts nothing, which leaves exactly two entries.
        BatteryInfoHelper.reportBatteryInfo(app, true);
        BatteryInfoHelper.reportBatteryInfo(app, false);
        BatteryInfoHelper.reportBatteryInfo(null, true);
        assertEquals(2, TApmNativeHelper.calls.size());
        // The values 80, -300, -250 and 3000000 are the capacity, average current, current now and
        // charge counter set above, and DISCHARGING appears as 3. Only the call with the flag true
        // keeps the charge counter; the call with false posts 0 in its place.
        assertArrayEquals(new Object[]{"postBatteryInfo", 2, 3, 80, -300, -250, 3000000, 0, 0}, TApmNativeHelper.calls.get(0));
        assertArrayEquals(new Object[]{"postBatteryInfo", 2, 3, 80, -300, -250, 0, 0, 0}, TApmNativeHelper.calls.get(1));
        // Reporting also stores the capacity in the BatteryDataStore singleton, which is read here
        // by reflection.
        assertEquals(80, (int) ReflectionHelpers.getField(BatteryDataStore.getInstance(), "capacity"));
    }

    @Test
    public void powerSaveModeFromPlatformThenVendorSettings() {
        // The sequence shows the lookup order. With nothing set, the answer is false.
        // SmartModeStatus 4 turns it on for Honor but not for Xiaomi. POWER_SAVE_MODE_OPEN 1 turns
        // it on for "xiaomi", given in lower case. Samsung stays false despite both vendor
        // settings and is true only once PowerManager reports power-save mode.
        assertFalse(BatteryInfoHelper.isPowerSaveMode(app, "Huawei"));
        Settings.System.putInt(app.getContentResolver(), "SmartModeStatus", 4);
        assertTrue(BatteryInfoHelper.isPowerSaveMode(app, "Honor"));
        assertFalse(BatteryInfoHelper.isPowerSaveMode(app, "Xiaomi"));
        Settings.System.putInt(app.getContentResolver(), "POWER_SAVE_MODE_OPEN", 1);
        assertTrue(BatteryInfoHelper.isPowerSaveMode(app, "xiaomi"));
        assertFalse(BatteryInfoHelper.isPowerSaveMode(app, "Samsung"));
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertTrue(BatteryInfoHelper.isPowerSaveMode(app, "Samsung"));
    }
}
