/*
 * Loads native plugins once when the class is initialized, then relays each Android lifecycle
 * callback, plus new intents, activity results and permission results, to
 * GCloudAppLifecycle.Instance, always after the superclass has handled it. onCreate registers
 * three observers by class name before it dispatches its own create event, so they receive that
 * event and every later callback. The same method creates a SignalStrengthHelper that onDestroy
 * stops, and runs a permission request that asks only for permissions not yet granted.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gcore.gcloud.plugin.GCloudAppLifecycle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GCloudActivity extends SocActivityBase {
        static {
            loadPluginByReflection("PluginCrosCurl");
            loadPluginByReflection("TDataMaster");
            loadPluginByReflection("MSDKCore");
            loadPluginByReflection("MSDKUnityAdapter");
            loadPluginByReflection("anogs");
            loadPluginByReflection("gcloud");
        }
        /**
         * Calls PluginUtils.loadLibrary through reflection; any Exception from the lookup or the
         * call, including a failure inside loadLibrary that arrives wrapped in
         * InvocationTargetException, falls back to System.loadLibrary with the same name.
         */
        public static void loadPluginByReflection(String pluginName) {
            try {
                Class<?> clsPluginUtils = Class.forName("com.gcore.gcloud.plugin.PluginUtils");
                Method loadLibrary = clsPluginUtils.getDeclaredMethod("loadLibrary", String.class);
                loadLibrary.invoke(clsPluginUtils, pluginName);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    System.loadLibrary(pluginName);
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

        /**
         * Sent with the permission request; the answer comes back through
         * onRequestPermissionsResult, which forwards it unchanged.
         */
        private final int PermissionRequestCode = 100;

        /**
         * Created in onCreate and stopped in onDestroy, so onDestroy relies on onCreate having
         * run.
         */
        private SignalStrengthHelper signalStrengthHelper;

        // 负责请求权限
        private void RequestPermission(Activity activity, List<String> permissions, int requestCode) {
            if (activity == null || permissions == null)
                return;

            List<String> permissionList = new ArrayList<String>();
            for (int i = 0; i < permissions.size(); i++) {
                String permission = permissions.get(i);
                if (permission != null && ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permission);
                }
            }

            if (permissionList.size() > 0) {
                // requestPermissions允许一次请求多个权限
                ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), requestCode);
            }
        }

        private void GCloudSDKRequestDynamicPermissions() {
            // 请开发者自行确定本游戏所需的权限列表
            List<String> permissions = new ArrayList<String>();

            RequestPermission(this, permissions, PermissionRequestCode);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            signalStrengthHelper = new SignalStrengthHelper(this);
            // These observers are registered before the create event is dispatched at the end of
            // this method.
            GCloudAppLifecycle.Instance.addObserverByName("com.gsdk.gcloud.GCloudAppLifecycleListener");
            GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");
            GCloudAppLifecycle.Instance.addObserverByName("com.syrotro.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");
            GCloudSDKRequestDynamicPermissions();
            GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            GCloudAppLifecycle.Instance.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            GCloudAppLifecycle.Instance.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            GCloudAppLifecycle.Instance.onPause();
        }

        @Override
        public void onStop() {
            super.onStop();
            GCloudAppLifecycle.Instance.onStop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Monitoring is stopped before the GCloud destroy event is dispatched.
            signalStrengthHelper.stopSignalStrengthMonitoring();
            GCloudAppLifecycle.Instance.onDestroy();
        }

        @Override
        public void onRestart() {
            super.onRestart();
            GCloudAppLifecycle.Instance.onRestart();
        }

        @Override
        public void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            GCloudAppLifecycle.Instance.onNewIntent(intent);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
}
