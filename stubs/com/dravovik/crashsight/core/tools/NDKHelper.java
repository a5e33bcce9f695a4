// Stand-in for the CrashSight SDK's NDKHelper (the SDK is not part of this build): the native core
// is not here and the Java stand-in of CrashReport does its work, so loading always succeeds.
package com.dravovik.crashsight.core.tools;

public class NDKHelper {
    public static boolean loadSO() {
        return true;
    }
}
