/*
 * Runs Facebook login through the Facebook SDK's LoginManager and reports the outcome through IT
 * plugin callbacks. A login first logs out any existing session and turns the permission string
 * into a list. It then registers two handlers: one in FacebookLifeCycleObserver's shared queue
 * under key 1, which forwards the activity result into a per-login CallbackManager, and a
 * FacebookCallback on that manager. After that it starts the SDK login. Success sends the access
 * token and configured app id on callback 106. Cancel and error go through notifyError, whose
 * route depends on the handleErrorInternally flag read from the call's extra JSON. When the
 * GET_ADBLOG_CONFIG switch is on, adb log collection runs around the attempt.
 */
package com.fenvitix.auth;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenvitix.FacebookLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.tool.INTLTools;
import com.fenvitix.common.FacebookUtil;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.device_info.EmulatorHelper;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.FileUtils;
import com.fenvitix.tools.IT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuth implements AuthInterface {
    private final String FACEBOOK_LOGIN_REPORT_TYPE = "FacebookAuth";
    /**
     * Key read from extra_json_ to pick how notifyError delivers failures.
     */
    private final String HANDLE_ERROR_INTERNALLY = "handleErrorInternally";
    private static final String GET_ADBLOG_CONFIG = "GET_ADBLOG_CONFIG";

    public FacebookAuth(String appID){
        INTLLog.i("[ " + appID + "] Facebook Login initialize start");
        FacebookUtil.initialize(appID);
    }

    /**
     * Forwards the command string unchanged to the shared EmulatorHelper instance.
     */
    public void commandExec(String cmd) {
        EmulatorHelper.getSingleInstance().exec(cmd);
    }

    @Override
    public void login(final INTLBaseParams params, String permission) {
        Boolean adblog = INTLSDK.Config.getConfig(GET_ADBLOG_CONFIG, false);
        // 开启时为本次登录重新采集adb日志
        if (adblog) {
            // The success, cancel and error callbacks, and the two failures below that get no
            // callback, stop collection again, so a run is bounded by one login attempt.
            FileUtils.stopCollectADBlLog();
            FileUtils.collectADBlLog();
        }
        INTLLog.i("[ " + params.seq_id_ + " ] methodID : " + params.method_id_ + ", login with permissions : " + permission + ", extra : " + params.extra_json_);
        // Captured as final because the SDK callbacks below read it later, after login has
        // returned.
        final boolean handleErrorInternally = IT.getJsonBoolean(params.extra_json_, HANDLE_ERROR_INTERNALLY);

        try {
            // Clears any current Facebook session so the new login starts fresh. If it throws, the
            // failure is reported as 1501 and login stops before any handler is registered.
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
            handleWebViewError(params, e.getMessage(), handleErrorInternally);
            if (adblog) {
                FileUtils.stopCollectADBlLog();
            }
            return;
        }
        List<String> permissionKeys = new ArrayList<>();
        if (EmptyUtils.isNonEmpty(permission)) {
            // Items are split on a comma with any whitespace around it, e.g. "email,user_friends"
            // and "email , user_friends" each give two permissions.
            String[] permissionItems = permission.trim().split("\\s*,\\s*");
            Collections.addAll(permissionKeys, permissionItems);
        }

        // 授权参数为空时，使用FB的默认权限 email 和 public_profile
        if (permissionKeys.size() == 0) {
            permissionKeys.add("email");
            permissionKeys.add("public_profile");
        }
        INTLLog.i("[ " + params.seq_id_ + " ] facebook permission list : " + Arrays.deepToString(permissionKeys.toArray()));


        // A new CallbackManager per login, fed by the activity handler below and read by the
        // FacebookCallback registered on it.
        final CallbackManager callbackManager = CallbackManager.Factory.create();
        //处理Activity的事件
        FacebookLifeCycleObserver.mActivityMessageQueue.put(1, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                INTLLog.i("[ " + params.seq_id_ + " ] onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                callbackManager.onActivityResult(requestCode, resultCode, data);
                FacebookLifeCycleObserver.mActivityMessageQueue.delete(1);
            }

            @Override
            public void onDestroy() {
                INTLLog.i("[ " + params.seq_id_ + " ] onDestroy");
                FacebookLifeCycleObserver.mActivityMessageQueue.delete(1);
            }
        });
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        INTLLog.i("[ " + params.seq_id_ + " ] onSuccess");
                        notifyLoginParams(params.seq_id_, params.method_id_, loginResult.getAccessToken());
                        if (adblog) {
                            FileUtils.stopCollectADBlLog();
                        }
                    }

                    @Override
                    public void onCancel() {
                        INTLLog.i("[ " + params.seq_id_ + " ] onCancel");
                        INTLAuthResult result = new INTLAuthResult(params.method_id_, 2, 2, "Cancelled");
                        notifyError(result, params.seq_id_, handleErrorInternally);
                        if (adblog) {
                            FileUtils.stopCollectADBlLog();
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        INTLLog.w("[ " + params.seq_id_ + " ] onError,  msg : " + e.getMessage());
                        // Same shape as the launch failure below except for the -1, which the
                        // launch path sets to 11.
                        INTLAuthResult result = new INTLAuthResult(params.method_id_, 9999, "facebook error occur", -1, e.getMessage());
                        notifyError(result, params.seq_id_, handleErrorInternally);
                        if (adblog) {
                            FileUtils.stopCollectADBlLog();
                        }
                    }
                });
        try {
            // If this throws, the SDK never starts, so none of the callbacks above will run; the
            // catch reports the error itself.
            LoginManager.getInstance().logInWithReadPermissions(INTLSDK.getActivityCur(), permissionKeys);
        } catch (Exception e) {
            INTLLog.w("[ " + params.seq_id_ + " ] logInWithReadPermissions error, message : " + e.getMessage());
            INTLAuthResult result = new INTLAuthResult(params.method_id_, 9999, "facebook error occur", 11, e.getMessage());
            notifyError(result, params.seq_id_, handleErrorInternally);
            if (adblog) {
                FileUtils.stopCollectADBlLog();
            }
        }
        // These reports sit after the try, so they are sent whether or not the launch threw.
        IT.reportLog(FACEBOOK_LOGIN_REPORT_TYPE, params.seq_id_);
        // check if installed facebook apk
        boolean isFacebookInstalled = INTLTools.isAppInstalled(INTLSDK.getActivityCur(), "com.facebook.katana");
        IT.reportLog(isFacebookInstalled ? "FacebookInstalled" : "FacebookNotInstall", params.seq_id_);
    }

    private void handleWebViewError(INTLBaseParams params, String msg, boolean handleErrorInternally) {
        // Both codes are 1501; this is reached only when LoginManager.logOut throws.
        INTLAuthResult result = new INTLAuthResult(params.method_id_, 1501,  "facebook error occur", 1501, msg);
        notifyError(result, params.seq_id_, handleErrorInternally);
    }

    @Override
    public void logout(final INTLBaseParams params) {
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
            // Passes false, so a logout failure always goes out on callback 101 whatever the
            // login's flag was.
            handleWebViewError(params, e.getMessage(),false);
            return;
        }
        INTLLog.i("[ " + params.seq_id_ + " ] logout success");
        IT.onPluginRetCallback(105, new INTLResult(107, 0), params.seq_id_);
    }

    @Override
    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel faceBook");
        // check if installed facebook apk
        // 如果没安装会跳到外部网络授权页面，所以根据是否安装设置不同的授权时间。
        return INTLAuth.getPluginAuthOverTime("com.facebook.katana", 45);
    }

    /**
     * Builds a success result tagged channel "Facebook" with id 4 and ret code 0, plus
     * plugin_data_ as JSON {access_token, app_id}, where app_id comes from FACEBOOK_APP_ID with ""
     * as the default. If the JSON step throws, plugin_data_ is left unset but callback 106 is
     * still sent.
     */
    private void notifyLoginParams(final String seqID, final int methodID, AccessToken accessToken) {
        INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(methodID);
        pluginResult.channel_ = "Facebook";
        pluginResult.channelid_ = 4;
        pluginResult.ret_code_ = 0;
        pluginResult.ret_msg_ = IT.getRetMsg(0);
        JSONObject loginJSONObj = new JSONObject();
        try {
            String fbAppID = INTLConfig.getConfig("FACEBOOK_APP_ID", "");
            loginJSONObj.put("access_token", accessToken.getToken());
            loginJSONObj.put("app_id", fbAppID);
            pluginResult.plugin_data_ = loginJSONObj.toString();
        } catch (JSONException e) {
            INTLLog.w("[ " + seqID + " ] login json op error: " + e.getMessage());
        }
        INTLLog.i("[ " + seqID + " ] methodID : " + methodID + ", pluginResult : " + pluginResult.toString() + ", graph domain : " + accessToken.getGraphDomain());
        IT.onPluginRetCallback(106, pluginResult, seqID);
    }

    /**
     * With handleErrorInternally false, the raw auth result goes out on 101. With true, it is
     * rebuilt from its JSON form into a plugin result tagged Facebook/4 and sent on 106, the same
     * callback as success. If that rebuild throws, nothing is sent and only a warning is logged.
     */
    private void notifyError(INTLAuthResult result, String seqId, boolean handleErrorInternally) {
        if (!handleErrorInternally) {
            IT.onPluginRetCallback(101, result, seqId);
        } else {
            try {
                INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(result.toJSONObject());
                pluginResult.channel_  = "Facebook";
                pluginResult.channelid_ = 4;
                IT.onPluginRetCallback(106, pluginResult, seqId);
            } catch (JSONException e) {
                INTLLog.w("[ " + seqId + " ] notifyError JSON parse error: " + e.getMessage());
            }
        }
    }
}
