/*
 * Loads the native libraries when the class is first used and builds the singleton. Initialize
 * then works out storage directories for native code and starts the network bridge and
 * ReportMaster. getPaths fills the shared InGamePaths object and prefers external storage when it
 * is mounted. onDestroy only tears down the network bridge.
 */
package com.elvator.ingame;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calnenex.g6base.G6JNIBridge;
import com.elvator.ingame.ReportMaster.ReportMaster;

import java.io.File;

public class InGame {
    public static final String TAG = "[InGame]";
    /**
     * Assigned at the end of the static block, after every library load has been tried.
     */
    public static InGame Instance;
    private Context m_Context;
    InGamePaths paths = new InGamePaths();

    public static void loadPluginByReflection(String name)
    {
        try {
            System.loadLibrary(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    static {
        // Libraries load in this order during class initialization; an Exception from one load is
        // printed and the next load is still tried.
        loadPluginByReflection("BianqueCCS");
        loadPluginByReflection("crosCurl");
        loadPluginByReflection("calnenex_csharp_wrapper");
        loadPluginByReflection("ReportMaster");
        loadPluginByReflection("ingame_wrapper");
        Instance = new InGame();
    }

    private InGame()
    {

    }

    void getPaths(Context context)
    {
        // Internal directories are the defaults; the external branch below replaces only CachePath
        // and DataPath.
        File filesDir = context.getFilesDir();
        File cacheDir = context.getCacheDir();
        paths.DataPath = filesDir.getAbsolutePath() + "/";
        paths.CachePath = cacheDir.getAbsolutePath() + "/";
        // Parent of the internal cache dir, taken before any external override. For example,
        // /data/user/0/pkg/cache/ gives /data/user/0/pkg/.
        paths.AppPath = new File(paths.CachePath).getParent() + "/";
        // Both inner paths stay on the internal files dir, whatever the state of external storage.
        paths.InnerCachePath = filesDir.getAbsolutePath() + "/";
        paths.InnerFilePath = filesDir.getAbsolutePath() + "/";
        
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalCacheDir = context.getExternalCacheDir();
            // getExternalCacheDir can return null even when storage is mounted, so the path is
            // built by hand under Android/data/<package>/cache.
            if (null == externalCacheDir)
            {
                // If building the fallback throws, cacheDir keeps its internal value and CachePath
                // is rewritten unchanged; the files branch below works the same way.
                try {
                    cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                            + context.getPackageName() + "/cache");
                } catch (Exception e) {
                }
            }
            else
            {
                cacheDir = externalCacheDir;
            }
            paths.CachePath = cacheDir.getAbsolutePath() + "/";
            File externalFilesDir = context.getExternalFilesDir(null);
            if (null == externalFilesDir)
            {
                try {
                    filesDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                            + context.getPackageName() + "/files");
                } catch (Exception e) {
                }
            }
            else
            {
                filesDir = externalFilesDir;
            }
            paths.DataPath = filesDir.getAbsolutePath() + "/";
        }
    }

    /**
     * Paths are computed and passed to native code before the network bridge and ReportMaster
     * start. A failed setPaths or bridge init is only logged, and ReportMaster still initializes.
     */
    public void Initialize(Activity activity) {
        m_Context = activity.getApplicationContext();
        getPaths(m_Context);
        try {
            // Throwable is caught because a missing native method throws UnsatisfiedLinkError,
            // which is an Error.
            setPaths(activity, m_Context, paths);
        } catch (Throwable e) {
            Log.e(TAG, "setPaths failed: " + e);
        }
        Log.i(TAG,"G6JNIBridge Initialize");
        if (!G6JNIBridge.getInstance().initialize(activity)) {
            Log.e(TAG,"G6JNIBridge Initialize Failed!!");
        }
        ReportMaster.Instance.Initialize(activity);
    }

    public void onDestroy() {
        G6JNIBridge.getInstance().onDestroy();
    }

    private native void setPaths(Activity activity, Context context, InGamePaths paths);
}
