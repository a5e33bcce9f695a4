/*
 * Holds the cloud-control switches and sampling intervals that decide which APM features run. The
 * constructor hands the object to native code first, then optionally dumps every declared field by
 * reflection and logs three of the intervals. Callers then query features by name through
 * isFeatureEnabled and read intervals through the getters. Every cloud flag starts false. From
 * Java, only enableApmStepEvent opens a second gate for step events, and resetEnabledQualcommGfx
 * can only clear one flag.
 */
package com.valneria.apm.cloudcontrol;

import android.content.Context;

import com.valneria.apm.jni.TApmNativeHelper;
import com.valneria.apm.template.CCStrategyTemplate;
import com.valneria.apm.utils.Logger;

import java.lang.reflect.Field;

public class APMCCStrategy extends CCStrategyTemplate {

    public APMCCStrategy(boolean isDebugLog, Context context) {
        // Field initializers have already run by this point, so native code receives an object
        // holding the defaults below. Whatever it leaves in the fields is what the dump and the
        // interval log then report.
        TApmNativeHelper.initNativeCCStrategy(this);

        if (isDebugLog) {
            // Only this class's own fields are listed, not inherited ones, and private access
            // needs no setAccessible because the code runs inside the same class. Each field here
            // is a primitive, so get returns a boxed value and toString cannot hit null.
            Field[] declaredFields = APMCCStrategy.class.getDeclaredFields();
            if (declaredFields != null) {
                for (Field field : declaredFields) {
                    try {
                        String name = field.getName();
                        String fieldValue = field.get(this).toString();
                        Logger.debug("CC VLAUE: " + name + "  " + fieldValue);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Only the memory, battery and network-traffic intervals are logged here.
        Logger.info(String.format("intervals:  %d %d %d  ", mPssIntervals, mBatteryIntervals, mNetTrafficIntervals));
    }

    /**
     * Whole-module switch returned by checkModuleEnabled; it starts false.
     */
    private boolean mEnabledModule = false;

    @Override
    public boolean checkModuleEnabled() {
        return mEnabledModule;
    }

    /**
     * Per-feature flags, each read only through isFeatureEnabled. Several feature names can map to
     * the same flag; for example, the three declaration-check names all share mEnabledDCLSFunc.
     */
    private boolean mEnabledInitFunc = false;
    private boolean mEnabledLevelFunc = false;
    private boolean mEnabledDCLSFunc = false;

    private boolean mEnabledDyeingEventFunc = false;
    private boolean mEnabledStepEventFunc = false;
    private boolean mEnabledPostValueXXFunc = false;
    private boolean mEnabledTagFunc = false;
    private boolean mEnabledExtTagFunc = false;
    private boolean mEnabledPostFrameFunc = false;
    private boolean mEnabledDebugModeFunc = false;
    private boolean mEnabledExternalFlashFunc = false;
    private boolean mEnabledLifeCycle = false;
    private boolean mEnabledBroadcastReceiver = false;
    private boolean mEnabledLaunchMsg = false;
    private boolean mEnableLocalSettle = false;
    private boolean mExnableArchx86 = false;
    private boolean mEnabledLowMemStateReport = false;
    private boolean mEnabledProcessAliveMonitor = false;
    private boolean mEnabledThermalStatusChange = false;
    private boolean mEnabledQualcommGfx = false;
    private boolean mEnableJankStackTrace = false;
    private boolean mEnabledBatteryEnergy = false;
    private boolean mEnabledBatterySaveMode = false;
    private boolean mEnabledDisplayListener = false;
    private boolean mEnabledExitInfo = false;
    private boolean mEnabledScreenBrightness = false;
    private boolean mNetworkingMin = false;
    private boolean mEnabledCellSignal = false;

    /**
     * Java-side second gate for step events: POST_STEP_EVENT is on only when both this and the
     * cloud flag mEnabledStepEventFunc are true.
     */
    private boolean mEnableStepEventFuncByApi = false;

    public void enableApmStepEvent(){
        mEnableStepEventFuncByApi = true;
    }

    @Override
    public boolean isFeatureEnabled(String feature) {
        // Matching is exact and case-sensitive, and a null feature throws from the String switch.
        // Unknown names log an error and yield false.
        switch (feature) {

            case "INIT":
                return mEnabledInitFunc;
            case "MARK_LEVEL_LOAD":
            case "MARK_LEVEL_LOAD_COMPLETED":
            case "MARK_LEVEL_FIN": {
                return mEnabledLevelFunc;
            }
            // A few names ignore the cloud flags. SET_OPENID, SET_QUALITY, DEF_DCLS,
            // POST_NETWORK_LATENCY, POST_TRACK_STATE and SET_VERSION_IDEN always return true,
            // while SET_SERVERINFO and DETECH_IN_TIMEOUT always return false.
            case "SET_OPENID": {
                return true;
            }
            case "QUALCOMM_GFX": {
                return mEnabledQualcommGfx;
            }

            case "POST_EVENT": {
                return mEnabledDyeingEventFunc;
            }

            case "POST_STEP_EVENT": {
                // The non-short-circuit & evaluates both booleans but gives the same result as &&.
                // For example, true & false stays false until enableApmStepEvent has been called.
                return mEnabledStepEventFunc & mEnableStepEventFuncByApi;
            }

            case "POST_VALUE_XX": {
                return mEnabledPostValueXXFunc;
            }

            case "TAG_FUNC": {
                return mEnabledTagFunc;
            }

            case "EXT_TAG_FUNC": {
                return mEnabledExtTagFunc;
            }

            case "POST_FRAME": {
                return mEnabledPostFrameFunc;
            }

            case "ENABLED_DEBUG_MODE": {
                return mEnabledDebugModeFunc;
            }

            case "EXTERNAL_FLASH": {
                return mEnabledExternalFlashFunc;
            }

            case "FEATURE_CHECK_DECLS_BY_STRING": {
                return mEnabledDCLSFunc;
            }

            case "CHECK_DECLS_BY_QCC":
            case "CHECK_DECLS_BY_QCC_SYNC": {
                return mEnabledDCLSFunc;
            }
            case "LIFECYCLE": {
                return mEnabledLifeCycle;
            }
            case "BOARDCAST_RECEIVER": {
                return mEnabledBroadcastReceiver;
            }
            case "LAUNCH_MSG": {
                return mEnabledLaunchMsg;
            }

            case "LOCAL_SETTLE": {
                return mEnableLocalSettle;
            }

            case "X86_OPEN_COLLECT": {
                return mExnableArchx86;
            }

            case "LOW_MEM_STATE_REPORT": {
                return mEnabledLowMemStateReport;
            }
            case "PROCESS_ALIVE_MONITOR": {
                return mEnabledProcessAliveMonitor;
            }

            case "THERMAL_STATUS_CHANGE": {
                return mEnabledThermalStatusChange;
            }

            case "SET_SERVERINFO": {
                return false;
            }

            case "SET_QUALITY": {
                return true;
            }
            case "DEF_DCLS": {
                return true;
            }
            case "DETECH_IN_TIMEOUT": {
                return false;
            }
            case "TRACE_THREAD": {
                return mEnableJankStackTrace;
            }
            case "BATTERY_ENERGY": {
                return mEnabledBatteryEnergy;
            }

            case "BATTERY_SAVE_MODE": {
                return mEnabledBatterySaveMode;
            }
            case "DISPLAY_LISTENER": {
                return mEnabledDisplayListener;
            }
            case "FEATURE_EXIT_INFO": {
                return mEnabledExitInfo;
            }
            case "FEATURE_SCREEN_BRIGHTNESS": {
                return mEnabledScreenBrightness;
            }

            case "FEATURE_NETWORKING_MIN": {
                return mNetworkingMin;
            }

            case "FEATURE_CELL_SIGNAL": {
                return mEnabledCellSignal;
            }
            case "POST_NETWORK_LATENCY":
            case "POST_TRACK_STATE":
            case "SET_VERSION_IDEN": {
                return true;
            }
            default:
                //print not find rule
                Logger.error("cannot find target rule: " + feature);
                break;
        }
        return false;
    }

    public void resetEnabledQualcommGfx(boolean enableQualcommGfx){
        // Can only turn the flag off, never on: true &= false gives false, while false &= true
        // stays false.
        mEnabledQualcommGfx &= enableQualcommGfx;
    }

    /**
     * Defaults for the collection periods are memory 8, battery 2, network traffic 1, OOM memory
     * factor 2, mFreshRateIntervals 10 and Wi-Fi scan 10. The getters return them with no range
     * check.
     */
    private int mPssIntervals = 8; //内存的周期时间

    private int mBatteryIntervals = 2; //耗电量的周期时间

    private int mNetTrafficIntervals = 1; //网络流量的周期时间

    private int mOomMemFactorIntervals = 2;//oom内存周期时间

    private int mFreshRateIntervals = 10;


    public int getFreshRateIntervals() {
        return mFreshRateIntervals;
    }
    private int mScanInterval = 10;//WIFI扫描的周期时间

    /**
     * Selects how JST is reported; the default is 0, and getJstMode returns it as is.
     */
    private int mJstMode = 0;//上报JST的方式

    public int getPssIntervals() {
        return mPssIntervals;
    }

    public int getBatteryIntervals() {
        return mBatteryIntervals;
    }

    public int getNetTrafficIntervals() {
        return mNetTrafficIntervals;
    }

    public int getOomMemFactorIntervals() {
        return mOomMemFactorIntervals;
    }

    public int getWifiScanInterval() {
        return mScanInterval;
    }

    public int getJstMode() {
        return mJstMode;
    }
}
