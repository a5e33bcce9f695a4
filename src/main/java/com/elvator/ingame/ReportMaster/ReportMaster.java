/*
 * Gathers device facts on Android and hands them to native code through three JNI methods. Loading
 * the class loads a native library and builds the single Instance. Initialize must then be called
 * with an Activity: it caches storage paths and device info into reusable holder objects, passes
 * them to the native side, registers a network listener and caches the current network info.
 * NetworkStateChangeNotify refreshes the network holder and passes it to native code. Each native
 * call is wrapped so a failure is logged rather than thrown, letting the remaining steps run.
 */
package com.elvator.ingame.ReportMaster;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;

public class ReportMaster {
    public static final String TAG = "ReportMaster";

    /**
     * Wraps System.loadLibrary so class initialization goes on when loading fails with an
     * Exception; the name is given without the lib prefix and .so suffix, as the log message
     * shows.
     */
    static public void loadPluginByReflection(String libName)
    {
        try
        {
            System.loadLibrary(libName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "loadLibrary lib" + libName + ".so, error: " + e.getMessage());
        }
    }

    static {
        // Runs when the class is first initialized, so the library is loaded before Instance
        // exists and before any native method can be called.
        loadPluginByReflection("crosCurl");

        Instance = new ReportMaster();
    }

    /**
     * Declared without an initializer, so the value set by the earlier static block stands; static
     * code runs in text order, and an initializer here would run after the block and overwrite it.
     */
    static public ReportMaster Instance;

    private Context mContext;
    private Activity mActivity;

    /**
     * These holders are created once and changed in place on each refresh; the same objects are
     * passed to the native methods every time.
     */
    private AndroidPaths mPaths = new AndroidPaths();
    private AndroidInfo mInfo = new AndroidInfo();
    private AndroidNetworkInfo mNetworkInfo = new AndroidNetworkInfo();

    private ReportMaster(){
        mNetChecker = new NetworkStateChecker();
    }

    NetworkStateChecker mNetChecker;

    /**
     * Requires a non-null activity, since its application context is read first; mContext stays
     * null until this runs, and NetworkStateChangeNotify relies on it.
     */
    public void Initialize(Activity activity){
        Log.i(TAG, "ReportMaster Initialize start");
        mActivity = activity;

        {
            mContext = mActivity.getApplicationContext();

            // Paths and info are cached before the native calls because those calls receive the
            // holders filled here.
            this.cachePaths(mContext);
            this.cacheInfo(mContext, mActivity);

            // Throwable is caught so an UnsatisfiedLinkError, for instance when the library did
            // not load, is logged instead of ending Initialize.
            try {
                nativeSetPaths(mActivity, mContext, mPaths);
            } catch (Throwable e){
                Log.e(TAG, "native call nativeSetPaths error", e);
            }

            try {
                nativeSetInfo(mActivity, mContext, mInfo);
            } catch (Throwable e){
                Log.e(TAG, "native call nativeSetInfo error", e);
            }
        }

        {
            try {
                NetworkChangeHelper.Instance.registerNetworkListener(mContext);
            } catch (Exception e) {
                Log.e(TAG, "initialize NetworkChangeHelper error", e);
            }

            // The network holder is only filled here; it reaches native code only through
            // NetworkStateChangeNotify.
            this.cacheNetworkInfo(mContext);
        }

        Log.i(TAG, "ReportMaster Initialize end");
    }

    /**
     * The state argument is not read; the checker is queried again and the whole network holder is
     * rebuilt before being passed on.
     */
    public void NetworkStateChangeNotify(int state){
        this.cacheNetworkInfo(mContext);

        try{
            nativeSetNetworkInfo(mActivity, mContext, mNetworkInfo);
        }catch(Throwable e){
            Log.e(TAG, "native call nativeSetNetworkInfo error", e);
        }
    }

    private native void nativeSetPaths(Activity activity, Context context, AndroidPaths paths);
    private native void nativeSetInfo(Activity activity, Context context, AndroidInfo info);
    private native void nativeSetNetworkInfo(Activity activity, Context context, AndroidNetworkInfo info);

    private void cachePaths(Context context){
        File filesDir = context.getFilesDir();
        File cacheDir = context.getCacheDir();

        // Internal dirs are set first as defaults; the external branch below may replace CachePath
        // and DataPath.
        mPaths.DataPath = filesDir.getAbsolutePath() + "/";
        mPaths.CachePath = cacheDir.getAbsolutePath() + "/";

        File file = new File(mPaths.CachePath);
        // AppPath comes from the internal cache dir and is not changed by the external branch; for
        // example a cache path ending in /pkg/cache/ gives a parent ending in /pkg, and a slash is
        // appended.
        mPaths.AppPath = file.getParent() + "/";

        mPaths.InnerCachePath = filesDir.getAbsolutePath() + "/";
        mPaths.InnerFilePath = filesDir.getAbsolutePath() + "/";

        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (externalStorageAvailable)
        {
            // fall back to the internal dirs if the external ones cannot be built
            File externalCacheDir = context.getExternalCacheDir();
            // Only a path is built here and no directory is created; if building it throws,
            // cacheDir keeps the internal directory.
            if (null == externalCacheDir){
                try{
                    String cacheDirPath = "/Android/data/" + context.getPackageName() + "/cache";
                    cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + cacheDirPath);
                }catch(Exception e){
                    Log.e(TAG, "Create cache dir Error" );
                }
            } else {
                cacheDir = externalCacheDir;
            }
            mPaths.CachePath = cacheDir.getAbsolutePath() + "/";

            File externalFilesDir = context.getExternalFilesDir(null);
            if ( null == externalFilesDir){
                try{
                    String filesDirPath = "/Android/data/" + context.getPackageName() + "/files";
                    externalFilesDir = new File(Environment.getExternalStorageDirectory().getPath() + filesDirPath);
                    filesDir = externalFilesDir;
                }catch(Exception e){
                    Log.e(TAG, "Create cache dir Error" );
                }
            } else {
                filesDir = externalFilesDir;
            }
            // filesDir is reassigned only when an external dir was obtained or built, so DataPath
            // otherwise keeps the internal dir.
            mPaths.DataPath = filesDir.getAbsolutePath() +"/";
        }


        Log.d(TAG, "AppPath:" + mPaths.AppPath
                + ", CachePath:" + mPaths.CachePath
                + ", DataPath:" + mPaths.DataPath);

    }


    private void cacheInfo(Context context, Activity activity){
        // Set to an empty string first so PackageName holds a defined value even if the lookup
        // throws.
        mInfo.PackageName = "";

        try{
            mInfo.PackageName = context.getPackageName();
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to get package name", e);
        }

        mInfo.AndroidVersion = android.os.Build.VERSION.RELEASE;

        // 2. Device info:
        mInfo.DeviceMake = android.os.Build.MANUFACTURER;
        mInfo.DeviceModel = android.os.Build.MODEL;
        mInfo.DeviceBuildNumber = android.os.Build.DISPLAY;

        // 3.  target SDK version
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            mInfo.TargetSdkVersion = appInfo.targetSdkVersion;
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to get target SDK version", e);
        }

        // 4. OS language
        mInfo.OSLanguage = java.util.Locale.getDefault().toString();

        // 5.  GPU Vendor and Renderer
        mInfo.GPUVendor = "";
        // Both GPU fields stay empty strings; nothing in this class fills them.
        mInfo.GPURenderer = "";

        // 6. Screen Resolution
        DisplayMetrics metrics = new DisplayMetrics();
        try{
            // getRealMetrics reports the full display size; if it throws, ScreenWidth and
            // ScreenHeight keep their earlier values.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            mInfo.ScreenWidth = metrics.widthPixels;
            mInfo.ScreenHeight = metrics.heightPixels;
        }catch(Exception e){
            Log.e(TAG, "Failed to getMetrics", e);
        }

        Log.d(TAG, "PackageName:" + mInfo.PackageName
                + ", AndroidVersion:" + mInfo.AndroidVersion
                + ", TargetSdkVersion:" + mInfo.TargetSdkVersion
                + ", DeviceMake:" + mInfo.DeviceMake
                + ", DeviceModel:" + mInfo.DeviceModel
                + ", DeviceBuildNumber:" + mInfo.DeviceBuildNumber
                + ", OSLanguage:" + mInfo.OSLanguage
                + ", GPUVendor:" + mInfo.GPUVendor
                + ", GPURenderer:" + mInfo.GPURenderer
                + ", ScreenWidth:" + mInfo.ScreenWidth
                + ", ScreenHeight:" + mInfo.ScreenHeight);

    }

    private void cacheNetworkInfo(Context context){

        // Defaults describe no carrier and are overwritten only when the detail state is one of
        // the five cellular values.
        mNetworkInfo.CarrierCode = "";
        mNetworkInfo.Carrier = NetworkStateChecker.Carrier.None.ordinal();

        // DetailNetworkState is held as an enum ordinal, hence the ordinal comparisons below.
        mNetworkInfo.NetworkState = mNetChecker.CheckNetworkState(mContext);
        mNetworkInfo.DetailNetworkState = mNetChecker.GetDetailNetworkState(mContext);

        // carrier info only applies to cellular networks
        if(NetworkStateChecker.DetailNetworkState.ReachableViaWWAN_2G.ordinal() == mNetworkInfo.DetailNetworkState
                || NetworkStateChecker.DetailNetworkState.ReachableViaWWAN_3G.ordinal() == mNetworkInfo.DetailNetworkState
                || NetworkStateChecker.DetailNetworkState.ReachableViaWWAN_4G.ordinal() == mNetworkInfo.DetailNetworkState
                || NetworkStateChecker.DetailNetworkState.ReachableViaWWAN_5G.ordinal() == mNetworkInfo.DetailNetworkState
                || NetworkStateChecker.DetailNetworkState.ReachableViaWWAN_UNKNOWN.ordinal() == mNetworkInfo.DetailNetworkState){

            mNetworkInfo.CarrierCode = mNetChecker.GetCurrentCarrierCode(mContext);
            // The carrier is derived from the code just read, so both describe the same lookup
            // within one refresh.
            mNetworkInfo.Carrier = mNetChecker.GetCurrentCarrier(mNetworkInfo.CarrierCode);
        }

        Log.d(TAG, "NetworkState:" + mNetworkInfo.NetworkState
                + ", DetailNetworkState:" + mNetworkInfo.DetailNetworkState
                + ", CarrierCode:" + mNetworkInfo.CarrierCode
                + ", Carrier:" + mNetworkInfo.Carrier);
    }
}
