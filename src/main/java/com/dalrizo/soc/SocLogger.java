package com.dalrizo.soc;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log under one fixed tag. Debug, Info and Warn depend on the
 * enableLog constant, while Error always logs.
 */
public class SocLogger {
    private static final boolean enableLog = true;
    private static final String tag = "SocScreenShot";

    public static void Debug(String log) {
        if(enableLog)
            Log.d(tag, log);
    }

    public static void Info(String log){
        if(enableLog)
            Log.i(tag, log);
    }

    public static void Warn(String log){
        if(enableLog)
            Log.w(tag, log);
    }

    public static void Error(String log){
        Log.e(tag, log);
    }
}
