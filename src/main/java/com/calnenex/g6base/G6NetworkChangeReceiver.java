/*
 * Turns connectivity broadcasts into NetworkState values and sends each change to native code
 * through the G6JNIBridge singleton. onReceive sorts the active network into Wi-Fi, cellular or
 * other, and lastState stops the same state from being reported twice in a row.
 */
package com.calnenex.g6base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

public class G6NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "G6NetworkChangeReceiver";
    /**
     * Because this starts at NotReachable, the first broadcast with a reachable network is
     * reported, but a first broadcast with no network is not.
     */
    private NetworkState lastState = NetworkState.NotReachable;


    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            Log.e(TAG, "ApolloNetInfo : connManager is null");
            return;
        }

        Network network = connMgr.getActiveNetwork();
        if (network == null) {
            handleNetworkNotReachable();
        } else {
            NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
            // Null capabilities leave lastState as it is and send nothing for this broadcast.
            if (capabilities != null) {
                // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports
                // counts as Wi-Fi.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    handleNetworkStateChange(NetworkState.ReachableViaWiFi);
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    handleNetworkStateChange(NetworkState.ReachableViaWWAN);
                } else {
                    handleNetworkStateChange(NetworkState.ReachableViaOthers);
                }
            }
        }
    }

    private void handleNetworkNotReachable() {
        if (lastState != NetworkState.NotReachable) {
            Log.i(TAG, "Network State change to TYPE_None");
            lastState = NetworkState.NotReachable;
            G6JNIBridge.getInstance().networkStateChangeNotify(NetworkState.NotReachable.ordinal());
        }
    }

    private void handleNetworkStateChange(NetworkState newState) {
        // Example: going from WiFi to WWAN sends ordinal 0 and then 1, while going from
        // NotReachable to WiFi sends only 2.
        if (lastState != newState) {
            // Switching between two reachable types reports a disconnect first
            if (lastState != NetworkState.NotReachable) {
                G6JNIBridge.getInstance().networkStateChangeNotify(NetworkState.NotReachable.ordinal());
            }
            Log.i(TAG, "Network State change to " + newState);
            lastState = newState;
            G6JNIBridge.getInstance().networkStateChangeNotify(newState.ordinal());
        }
    }
}
