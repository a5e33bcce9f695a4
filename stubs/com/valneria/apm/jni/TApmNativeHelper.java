// Stand-in for the APM native core (libapm is not part of this build). It keeps the remote values
// that the CC loader posts and, in initNativeCCStrategy, writes them into the strategy's fields of
// the same names, as the native core fills the strategy; every other call is recorded and logged.
package com.valneria.apm.jni;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TApmNativeHelper {
    private static final String TAG = "TApmNative";

    /** The values posted by postRemoteValue, by name. */
    public static final Map<String, Integer> remoteValues = new ConcurrentHashMap<>();
    /** Every other call as {name, arguments...}, oldest first. */
    public static final List<Object[]> calls = new ArrayList<>();

    private static void record(String name, Object... args) {
        Log.d(TAG, name + Arrays.toString(args));
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        synchronized (calls) {
            calls.add(call);
        }
    }

    public static void postBatteryInfo(int layout, int a, int b, int c, int d, int e, int f, int g) {
        record("postBatteryInfo", layout, a, b, c, d, e, f, g);
    }

    public static void postNetworkState(int type, boolean connected) {
        record("postNetworkState", type, connected);
    }

    public static void initNativeSession(String appId, int sdkVersionCode, String sdkVersion, String packageName,
                                         int platform, int sdkType, int startTimeSec, int randomSalt,
                                         String appChannel, String sessionId, String uuid, long uuidHigh,
                                         long uuidLow, int buildDate) {
        record("initNativeSession", appId, sdkVersionCode, sdkVersion, packageName, platform, sdkType,
                startTimeSec, randomSalt, appChannel, sessionId, uuid, uuidHigh, uuidLow, buildDate);
    }

    public static void postRemoteValue(String name, int value) {
        Log.d(TAG, "postRemoteValue " + name + "=" + value);
        remoteValues.put(name, value);
    }

    public static void initNativeCCStrategy(Object strategy) {
        record("initNativeCCStrategy", strategy.getClass().getName());
        for (Class<?> c = strategy.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Integer value = remoteValues.get(field.getName());
                if (value == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    if (field.getType() == boolean.class) {
                        field.setBoolean(strategy, value != 0);
                    } else if (field.getType() == int.class) {
                        field.setInt(strategy, value);
                    }
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "cannot set " + field.getName(), e);
                }
            }
        }
    }
}
