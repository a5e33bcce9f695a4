/*
 * Tests NetworkHelper and SignalStrengthHelper against network states simulated with the Networks
 * helper and Robolectric shadows. The tests cover how the network type name follows the transport
 * and the cellular generation, and the path before API 23 that only tells Wi-Fi from mobile. They
 * also cover the mapping of Wi-Fi RSSI to a level, the operator name, and a GSM signal level that
 * follows the telephony signal strength only while the game activity is alive.
 */
package com.dalrizo.soc;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Networks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void networkTypeFromTransportAndCellularGeneration() {
        Networks.connect(app, ConnectivityManager.TYPE_WIFI, 0, NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("WiFi", NetworkHelper.getNetworkType(app));
        // Each row pairs a cellular network type with its expected generation; 0 stands for
        // "Unknown", any other becomes a name such as "4G".
        int[][] cells = {
                {TelephonyManager.NETWORK_TYPE_NR, 5}, {TelephonyManager.NETWORK_TYPE_LTE, 4},
                {TelephonyManager.NETWORK_TYPE_HSPAP, 3}, {TelephonyManager.NETWORK_TYPE_EDGE, 2},
                {TelephonyManager.NETWORK_TYPE_UNKNOWN, 0}};
        for (int[] cell : cells) {
            Networks.connect(app, ConnectivityManager.TYPE_MOBILE, cell[0], NetworkCapabilities.TRANSPORT_CELLULAR);
            assertEquals(cell[1] == 0 ? "Unknown" : cell[1] + "G", NetworkHelper.getNetworkType(app));
            // For every cellular type here the signal strength is expected to be 0.
            assertEquals(0, NetworkHelper.getNetWorkSingnalStrength(app));
        }
        // Ethernet and a missing active network both fall back to "Unknown".
        Networks.connect(app, ConnectivityManager.TYPE_ETHERNET, 0, NetworkCapabilities.TRANSPORT_ETHERNET);
        assertEquals("Unknown", NetworkHelper.getNetworkType(app));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("Unknown", NetworkHelper.getNetworkType(app));
    }

    @Test
    public void networkTypeBeforeApi23FromConnectionType() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT 22 sends the helper down the pre-API 23 path, where an LTE connection is only
        // "Mobile"; the finally restores the real value so later tests see it unchanged.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            Networks.connect(app, ConnectivityManager.TYPE_WIFI, 0, NetworkCapabilities.TRANSPORT_WIFI);
            assertEquals("WiFi", NetworkHelper.getNetworkType(app));
            Networks.connect(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, NetworkCapabilities.TRANSPORT_CELLULAR);
            assertEquals("Mobile", NetworkHelper.getNetworkType(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void wifiSignalLevelFromRssi() {
        // The bounds: -70 gives 0, -69 through -51 give 1, and -50 gives 2, so the -60 RSSI set
        // below is expected to give 1.
        assertEquals(0, NetworkHelper.wifiSignalLevel(-70));
        assertEquals(1, NetworkHelper.wifiSignalLevel(-69));
        assertEquals(1, NetworkHelper.wifiSignalLevel(-51));
        assertEquals(2, NetworkHelper.wifiSignalLevel(-50));

        Networks.connect(app, ConnectivityManager.TYPE_WIFI, 0, NetworkCapabilities.TRANSPORT_WIFI);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-60);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        assertEquals(1, NetworkHelper.getNetWorkSingnalStrength(app));
    }

    @Test
    public void operatorName() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier One");
        assertEquals("Carrier One", NetworkHelper.getNetWorkOperatorName(app));
    }

    private static SignalStrength gsm(int rssiDbm) {
        // Only the GSM part carries a value; every other technology gets a default, unavailable
        // strength.
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssiDbm, 0, 0),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
                new CellSignalStrengthNr());
    }

    @Test
    public void signalLevelFollowsGsmStrengthWhileGameActivityLives() {
        ActivityController<SocMainActivity> controller = Robolectric.buildActivity(SocMainActivity.class).setup();
        ShadowTelephonyManager telephony = shadowOf(controller.get().getSystemService(TelephonyManager.class));
        // asu = (dBm + 113) / 2
        int[][] levels = {{-109, 0}, {-107, 1}, {-103, 2}, {-97, 3}, {-89, 4}, {Integer.MAX_VALUE, 0}, {-93, 3}};
        for (int[] level : levels) {
            telephony.setSignalStrength(gsm(level[0]));
            assertEquals("dBm " + level[0], level[1], SignalStrengthHelper.getSignalLevel());
        }
        // Once the activity is destroyed a new -89 (level 4) is not picked up and the last level 3
        // stays, so the strength is tracked only while the activity lives.
        controller.pause().stop().destroy();
        telephony.setSignalStrength(gsm(-89));
        assertEquals(3, SignalStrengthHelper.getSignalLevel());
    }
}
