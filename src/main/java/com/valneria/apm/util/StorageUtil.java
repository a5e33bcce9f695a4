package com.valneria.apm.util;

import android.content.Context;

public class StorageUtil {
    /** Whether the app's files directory holds the named file. */
    public static boolean fileExists(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }
}
