/*
 * Robolectric test of the G6 bridge's network-change handling. It switches the simulated active
 * network with the Networks helper, broadcasts a connectivity change, and reads Robolectric's
 * captured log to see what went toward native code. It checks that initialize registers the
 * connectivity receiver, that a Wi-Fi to mobile switch gives a notify, a state message and another
 * notify, that a repeated mobile broadcast adds nothing, and that onDestroy unregisters the
 * receiver.
 */
package com.calnenex.g6base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import testsupport.Networks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class G6NetworkBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What reached the native layer, in order: the notify attempts ("notify") and state changes. */
    private static List<String> trail() {
        List<String> trail = new ArrayList<>();
        // Items under other tags are skipped, so only the bridge's notify calls and the receiver's
        // messages shape the trail.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("G6JNIBridge") && item.msg.contains("NetworkStateChangeNotify")) {
                trail.add("notify");
            } else if (item.tag.equals("G6NetworkChangeReceiver")) {
                trail.add(item.msg);
            }
        }
        return trail;
    }

    private void change(int type, int transport) {
        Networks.connect(app, type, 0, transport);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the receiver before the caller reads the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiToWwanNotifiesDisconnectThenWwanOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        G6JNIBridge bridge = G6JNIBridge.getInstance();
        // initialize is expected to return false here while still registering the receiver.
        assertFalse(bridge.initialize(activity));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));

        change(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        // Clearing after the Wi-Fi connect leaves only the Wi-Fi to mobile transition in the log.
        ShadowLog.clear();
        change(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals(List.of("notify", "Network State change to ReachableViaWWAN", "notify"), trail());
        change(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);
        // The same network type again keeps the trail at three entries, so an unchanged state is
        // not sent again.
        assertEquals(3, trail().size());

        bridge.onDestroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }
}
