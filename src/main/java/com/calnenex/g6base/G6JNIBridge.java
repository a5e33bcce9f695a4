/*
 * Bridges Android connectivity changes to native code through a lazily created singleton.
 * initialize saves the application context, registers a G6NetworkChangeReceiver for connectivity
 * broadcasts, then calls nativeCreate, and it returns false only when that native call throws. The
 * receiver calls back into networkStateChangeNotify with NetworkState ordinals. onDestroy
 * unregisters the receiver.
 */
package com.calnenex.g6base;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

public class G6JNIBridge {
    private static final String TAG = "G6JNIBridge";
    /**
     * Application context saved by initialize; onDestroy needs it to unregister the receiver, and
     * it stays null until initialize runs.
     */
    private Context context;
    /**
     * Set in initialize and cleared in onDestroy, so a second onDestroy finds null and does
     * nothing.
     */
    private G6NetworkChangeReceiver networkStateReceiver = null;

    /**
     * Holder idiom: the JVM builds INSTANCE once, when getInstance first touches this class, and
     * class initialization makes that thread-safe.
     */
    private static class G6JNIBridgeInstance {
        private static final G6JNIBridge INSTANCE = new G6JNIBridge();
    }

    private G6JNIBridge() {}

    public static G6JNIBridge getInstance() {
        return G6JNIBridgeInstance.INSTANCE;
    }

    /**
     * Gets a NetworkState ordinal from the receiver. Any Throwable from the native side, including
     * a link error, is logged and dropped, so the broadcast callback never throws.
     */
    public void networkStateChangeNotify(int state)
    {
        try {
            nativeNetworkStateChangeNotify(state);
        } catch (Throwable e) {
            Log.e(TAG, "ativeG6NetworkStateChangeNotify call error=" + e);
        }
    }

    private int checkNetworkState() {
        try {
            if (null == context) {
                Log.e(TAG, "No context");
                return NetworkState.NotReachable.ordinal();
            }

            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == connMgr) {
                Log.e(TAG, "No ConnectivityManager");
                return NetworkState.NotReachable.ordinal();
            }

            Network network = connMgr.getActiveNetwork();
            if (null == network) {
                Log.e(TAG, "No Active Network");
                return NetworkState.NotReachable.ordinal();
            }

            NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
            if (null == capabilities) {
                Log.e(TAG, "No Network Capabilities");
                return NetworkState.NotReachable.ordinal();
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Log.i(TAG, "Network Type : WIFI");
                return NetworkState.ReachableViaWiFi.ordinal();
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                Log.i(TAG, "Network Type : MOBILE");
                return NetworkState.ReachableViaWWAN.ordinal();
            } else {
                Log.i(TAG, "Network Type : Other Network Type");
                return NetworkState.ReachableViaOthers.ordinal();
            }
        } catch (Exception e) {
            Log.e(TAG, "CALNENEX checkNetworkState"+e.toString());
            return NetworkState.NotReachable.ordinal();
        }
    }

    public boolean initialize(Activity activity) {
        Log.i(TAG, "G6JNIBridge Java Init");
        // The application context outlives the activity, so the receiver registration is not tied
        // to this activity's lifetime.
        context = activity.getApplicationContext();
        networkStateReceiver = new G6NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registration happens before nativeCreate, so the receiver stays registered even when the
        // native call fails and false is returned.
        context.registerReceiver(networkStateReceiver, intentFilter);
        try {
            nativeCreate(activity, context);
        } catch (Throwable e) {
            Log.e(TAG, "nativeCreate call error=" + e);
            return false;
        }
        Log.i(TAG, "G6JNIBridge JAVA Initialize ends");
        return true;
    }

    public void onDestroy()
    {
        Log.i(TAG, "G6JNIBridge Java onDestroy");
        try {
            if (null != networkStateReceiver && null != context) {
                context.unregisterReceiver(networkStateReceiver);
                networkStateReceiver = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "OnDestroy exception:" + e.toString());
        }
    }

    /**
     * Both native methods throw UnsatisfiedLinkError when no loaded library provides them, which
     * is why their callers catch Throwable.
     */
    private native void nativeCreate(Activity activity, Context appContext);

    private native void nativeNetworkStateChangeNotify(int state);
}
