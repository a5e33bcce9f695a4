// Stand-in for the CrashSight SDK's UQMLog (the SDK is not part of this build): writes to
// Android's Log, formatting the message with its arguments where there are any.
package com.dravovik.crashsight.core.tools;

import android.util.Log;

public class UQMLog {
    private static final String TAG = "CrashSight";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, args.length == 0 ? format : String.format(format, args));
    }
}
