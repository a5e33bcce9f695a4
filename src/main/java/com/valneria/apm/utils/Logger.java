/*
 * Sends the APM package's messages to Android's Log at five levels, verbose to error, all under
 * the tag "APM" so they can be filtered together.
 */
package com.valneria.apm.utils;

import android.util.Log;

/**
 * The APM package's log, written to Android's Log under one tag.
 */
public class Logger {
    private static final String TAG = "APM";

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
