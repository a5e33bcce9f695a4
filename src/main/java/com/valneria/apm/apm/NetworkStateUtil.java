package com.valneria.apm.apm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valneria.apm.utils.Pair;

public class NetworkStateUtil {

    /**
     * The active network's type (ConnectivityManager.TYPE_*, or -1 when there is none) and
     * whether it is connected.
     */
    public static Pair<Integer, Boolean> getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null) {
            return new Pair<>(-1, false);
        }
        return new Pair<>(info.getType(), info.isConnected());
    }
}
