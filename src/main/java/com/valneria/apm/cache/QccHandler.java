/*
 * Serialises QCC operations on one handler. Every public method locks the instance, checks its
 * inputs, returns a negative code on failure and otherwise hands off to a helper. judgeDeviceClass
 * also keeps the on-disk QCC files current, reseeding apm_qcc_finally and apm_qcc_preonce from the
 * QCC_<appId> asset, before asking a lazily built QccConfigCache for the device class.
 */
package com.valneria.apm.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.apm.apm.VersionChecker;
import com.valneria.apm.utils.Config;
import com.valneria.apm.utils.FileUtils;
import com.valneria.apm.utils.Logger;

public class QccHandler {
    private Context context;
    private Config config;
    private QccConfigCache cache;
    private String appId;

    public QccHandler(Context context, String appId, Config config) {
        this.context = context;
        this.appId = appId;
        this.config = config;
    }

    /**
     * Returns -1001 when the context or app id is missing and -1002 when any CPU argument is null.
     * Otherwise it returns whatever QccConfigCache.getDeviceClass gives.
     */
    public int judgeDeviceClass(String cpuName, String cpuCoreNum, String cpuInfo) {
        synchronized (this) {
            if (context == null || appId == null) {
                Logger.error("QccHandler is null");
                ErrorReporter.report(1000, "handler");
                if (Logger.isTestMode()) {
                    Logger.testResult(-1, "QccHandler is null");
                }
                return -1001;
            }
            // The cache is built on the first call and then reused with the context, app id and
            // config fixed at construction.
            if (cache == null) {
                cache = new QccConfigCache(context, appId, config);
            }
            // After a version change, the asset is copied over apm_qcc_finally, and
            // apm_qcc_preonce is deleted and recreated from that copy, so both files start from
            // the new asset.
            if (new VersionChecker(context,config).isVersionChanged()) {
                Logger.info("Version changed, needs to flush cached info and cp files");

                if (appId != null) {
                    String assetFileName = "QCC_" + appId;
                    FileUtils.copyAssetToFile(context,assetFileName, "apm_qcc_finally");
                    FileUtils.deleteFile(context, "apm_qcc_preonce");
                    FileUtils.copyFile(context, "apm_qcc_finally", "apm_qcc_preonce");
                }
            }

            // cp qcc from asset, if not exist fallback file
            if (!context.getFileStreamPath("apm_qcc_finally").exists()) {
                // Runs only when apm_qcc_finally is absent. Both files are seeded from the asset,
                // and the apm_qcc_cache_sp preferences are cleared along with the reseed.
                if (appId != null) {
                    Logger.info("can not find fallback file, cp qcc from asset");
                    String assetFileName = "QCC_" + appId;
                    FileUtils.copyAssetToFile(context, assetFileName, "apm_qcc_finally");
                    FileUtils.copyFile(context, "apm_qcc_finally", "apm_qcc_preonce");
                    Logger.debug("end cp asset file");
                    // clear cached qcc preferences
                    SharedPreferences sp = context.getSharedPreferences("apm_qcc_cache_sp", Context.MODE_PRIVATE);
                    if(sp != null) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.clear();
                        editor.commit();
                    }
                }
            }

            // The CPU arguments are checked only after file preparation, so the files are
            // refreshed even on a call that then fails with -1002.
            if (cpuName == null || cpuCoreNum == null ||  cpuInfo == null) {
                Logger.error("Param is null");
                ErrorReporter.report(1001, "Qcc");
                if (Logger.isTestMode()) {
                    Logger.testResult(-1, "Param is null");
                }
                return -1002;
            }
            int ret = cache.getDeviceClass(cpuName, cpuCoreNum,  cpuInfo);
            if (Logger.isTestMode()) {
                Logger.testResult(0, "judge device class: " + ret);
            }
            return ret;
        }
    }
    public int queryQcc(String query, String reserved1, String reserved2, String reserved3) {
        synchronized (this) {
            if (context == null || appId == null) {
                Logger.error("QccHandler is null");
                ErrorReporter.report(1000, "handler");
                if (Logger.isTestMode()) {
                    Logger.testResult(-1, "QccHandler is null");
                }
                return -1001;
            }
            // A new QccQuery is built on each call, and the reserved arguments are passed through
            // unchanged.
            QccQuery cmdHandler = new QccQuery(context, config);
            return cmdHandler.query(query, reserved1, reserved2, reserved3);
        }
    }
    public int syncDcls(String time, String reserved1, String reserved2) {
        synchronized (this) {
            // Each missing input has its own code: -1006 for the context, -1005 for the app id and
            // -7 for a null time.
            if (context == null) {
                Logger.error("DCLS SYNC, context is null, return");
                return -1006;
            }
            if (appId == null) {
                Logger.error("DCLS SYNC, appid is null, return");
                return -1005;
            }
            if (time == null) {
                Logger.error("DCLS SYNC, configName is null, return");
                return -7;
            }
            // A fresh DclsSyncQuery is built per call, and its result is returned as is.
            DclsSyncQuery handler = new DclsSyncQuery(context, appId, config);
            return handler.sync(time, reserved1, reserved2);
        }
    }
}
