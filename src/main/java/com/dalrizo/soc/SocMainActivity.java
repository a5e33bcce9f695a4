/*
 * Main activity that sets up CrashSight crash reporting and a screenshot listener whose results go
 * to Unity. onCreate reads an app version from a file in internal storage, and the server URL, app
 * id and fallback version from an asset. It calls init with these before the base activity's own
 * onCreate. It then checks the media or storage read permission: if it is already held, the
 * screenshot listener starts at once; otherwise onRequestPermissionsResult starts it once the user
 * grants it. The listener's state lives in three fields, and onDestroy stops it.
 */
package com.dalrizo.soc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dravovik.crashsight.core.api.CrashSightPlatform;
import com.dravovik.crashsight.core.api.crash.UQMCrash;
import com.dravovik.crashsight.core.tools.NDKHelper;
import com.dravovik.crashsight.core.tools.UQMLog;
import com.dravovik.crashsight.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocMainActivity extends GCloudActivity
{
    private static final int PERMISSION_REQUEST_CODE = 1001;

    ScreenShotListenManager screenShotListenManager;
    String path;
    boolean isHasScreenShotListener = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // start CrashSight
        Context appContext = getApplicationContext();
        String filesDir = appContext.getFilesDir().getAbsolutePath();
        Log.e("SocMainActivity", ">>>>>> read client_version from " + filesDir);
        // Only the first line of client_version.txt is used. A missing, unreadable or empty file
        // leaves version as "".
        File versionFile = new File(filesDir, "client_version.txt");
        String version = "";
        if (versionFile.exists()) {
            Log.e("SocMainActivity", ">>>>>> read client_version.txt");
            List<String> lines = new ArrayList<>();
            try (BufferedReader br = new BufferedReader(new java.io.FileReader(versionFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (lines.size() > 0) {
                version = lines.get(0);
                Log.e("SocMainActivity", ">>>>>> read version " + version + " from client_version.txt");
            }
            else {
                version = "";
            }
        }

        // The asset holds the upload URL on its first line and the app id on its second, with an
        // optional third line that gives a version.
        List<String> configList = FileReader.readTextFileFromAssets(appContext, "android_crash_sight_config.txt");
        if (configList.size() < 2) {
            Log.e("SocMainActivity", ">>>>>> read android_crash_sight_config.txt failed, skip init CrashSight!!");
        }
        else {
            String uploadUrl = configList.get(0);
            String appId = configList.get(1);
            String appVersion;
            // A non-empty client_version.txt wins. With the file holding "1.2" and three config
            // lines, appVersion is "1.2". With no file, it is the config's third line. With
            // neither, it is "" and init logs that no version was set.
            if (configList.size() > 2 && version.isEmpty()) {
                appVersion = configList.get(2);
            } else {
                appVersion = version;
            }
            Log.d("SocMainActivity", ">>>>>> read android_crash_sight_config.txt: uploadUrl:" + uploadUrl + " appId:" + appId + " appVersion:" + appVersion);
            init(uploadUrl, appId, appVersion, false);
        }
        // end CrashSight
        super.onCreate(savedInstanceState);

        // 检查并请求权限
        if (checkAndRequestPermissions()) {
            initScreenshotListener();
        }
    }
    /**
     * The server URL is set first, then the native library must load, and only then is the crash
     * report initialised with the callback strategy and the version applied. If there is no
     * CrashSight activity, or the library fails to load, it returns before initCrashReport, so
     * reporting never starts.
     */
    public void init(String uploadUrl, String appId, String version, boolean debugMode) {
        if (uploadUrl != null) {
            CrashReport.setServerUrl(uploadUrl);
        }
        Context context = CrashSightPlatform.getActivity();
        if (context == null) {
            UQMLog.e("CrashSight platform get activity failed.");
            return;
        }
        boolean isLoaded = NDKHelper.loadSO();
        if(isLoaded){
            UQMLog.e("CrashSightCore.so is loaded successfully");
        }else{
            UQMLog.e("CrashSightCore.so is loaded failed");
            return;
        }
        CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(context);
        userStrategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                Map<String, String> map = super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
                if (map == null) {
                    map = new HashMap<>();
                }
                try {
                    String extraMessage = UQMCrash.attachmentMessageForException(crashType);
                    if(extraMessage.length()>0) {
                        UQMLog.d("CrashSight extra message report ok, message : " + extraMessage);
                        map.put("extmsg", extraMessage);
                    }else{
                        UQMLog.d("CrashSight extra message is empty");
                    }
                }catch (Exception e){
                    UQMLog.e("onCrashHandleStart extra message report error, message : " + e.getMessage());
                }
                return map;
            }

            @Override
            public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
                byte[] extraByte = null;
                try {
                    extraByte = UQMCrash.attachmentForException(crashType);
                    if(extraByte != null && extraByte.length > 0) {
                        UQMLog.d("CrashSight extraBinaryMessage data report ok");
                    }
                    else{
                        UQMLog.d("CrashSight extraBinaryMessage data is empty");
                        extraByte = null;
                    }
                }catch (Exception e){
                    UQMLog.e("onCrashHandleStart2GetExtraData exception, message : " + e.getMessage());
                    extraByte = null;
                }
                return extraByte;
            }
            @Override
            public synchronized String onCrashHandleStart2GetLogPath(int crashType, String errorType, String errorMessage, String stackTrace) {
              String logPath = null;
              try {
                logPath = UQMCrash.attachmentLogPathForException(crashType);
                if (logPath != null && logPath.length() > 0) {
                  UQMLog.d("[attach] CrashSight get log path report ok");
                } else {
                  UQMLog.d("[attach] CrashSight get log path is empty");
                  logPath = null;
                }
              } catch (Exception e) {
                UQMLog.e("[attach] onCrashHandleStart2GetLogPath exception, message : %s", e.getMessage());
                logPath = null;
              }
              return logPath;
            }
        });
        CrashReport.initCrashReport(context, appId, debugMode, userStrategy);
        if (version != null && version.length() != 0) {
            CrashReport.setAppVersion(version);
        } else {
            Log.e("SocMainActivity", ">>>>>> CrashSight: appVersion is null or empty!");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScreenShotListen();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // This request code only ever asks for one permission, so only the first result is
        // checked. A denial leaves the listener unstarted.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予，初始化截屏监听
                initScreenshotListener();
            }
        }
    }

    /**
     * Returns true when the permission is already held. Otherwise it starts the system request and
     * returns false, and the listener starts later from onRequestPermissionsResult. At API level
     * TIRAMISU and above the permission is READ_MEDIA_IMAGES; below it, READ_EXTERNAL_STORAGE.
     */
    private boolean checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 使用新的媒体权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                    PERMISSION_REQUEST_CODE);
                return false;
            }
        } else {
            // Android 13以下使用传统的外部存储权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
                return false;
            }
        }
        return true;
    }

    private void initScreenshotListener() {
        // Creates the manager and starts listening in one step; it is reached only once the read
        // permission is held.
        screenShotListenManager = ScreenShotListenManager.newInstance(this);
        startScreenShotListen();
    }

    private void startScreenShotListen() {
        // The flag stops a second call from registering the listener and starting listening twice.
        // It is set only when a manager existed and listening began.
        if(!isHasScreenShotListener) {
            if(screenShotListenManager != null) {
                screenShotListenManager.setListener(new ScreenShotListenManager.OnScreenShotListener() {
                    @Override
                    public void onShot(String imagePath) {
                        path = imagePath;
                        // Each screenshot path is sent to the Unity object
                        // "ScreenShotListenManager", method "onShot". The last path is also kept
                        // in the path field.
                        UnityPlayer.UnitySendMessage("ScreenShotListenManager", "onShot", path);
                    }
                });

                screenShotListenManager.startListen();
                isHasScreenShotListener = true;
            }
        }
    }

    private void stopScreenShotListen() {
        // Stops only if listening was started, and clears the flag so a later start can register
        // again.
        if(isHasScreenShotListener) {
            if(screenShotListenManager != null) {
                screenShotListenManager.stopListen();
                isHasScreenShotListener = false;
            }
        }
    }
}
