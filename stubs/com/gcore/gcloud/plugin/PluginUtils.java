// Stand-in for the GCloud plug-in host's PluginUtils (the GCloud SDK is not part of this build):
// loads a plug-in's native library and logs, rather than throws, when there is none.
package com.gcore.gcloud.plugin;

import android.util.Log;

public class PluginUtils {
    public static void loadLibrary(String name) {
        try {
            System.loadLibrary(name);
            Log.d("PluginUtils", "loaded " + name);
        } catch (UnsatisfiedLinkError e) {
            Log.w("PluginUtils", "no native library " + name + ": " + e.getMessage());
        }
    }
}
