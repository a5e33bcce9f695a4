/*
 * Starts Apple sign-in through a web page rather than a native SDK. login reads the web app id
 * from config and, if it is empty, reports failure code 13 at once. Otherwise getWebLoginUrl
 * builds the page address, with encodeParams packing the channel fields into one extra_params
 * value, and the page opens in a webview along with a JSON string carrying the call's seq and
 * method ids. Logout holds no local session and only reports success.
 */
package com.fenvitix.auth;

import android.text.TextUtils;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.webview.INTLWebView;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.TokenRefreshInterface;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import org.json.JSONObject;

public class AppleAuth implements AuthInterface, TokenRefreshInterface  {
    public static final String COMMON_WEB_URL_ACTION_PATH = "jssdk/webview-thirdlogin.html";
    public static final int APPLE_CHANNEL_ID = 15;
    public static final String APPLE_CHANNEL_NAME = "Apple";
    public static final String APPLE_WEB_APP_ID_CONFIG_KEY = "APPLE_WEB_APP_ID";
    public static final String LABEL_APPLE_CONFIG_WEB_URL = "APPLE_CONFIG_WEB_URL";

    public AppleAuth(String appID){
        INTLLog.i("[ " + appID + "] AppleAuth Login initialize start");
        IT.reportPlugin("INTLApple", "1.29.01.067", APPLE_CHANNEL_NAME, "1.0", appID);
    }

    @Override
    public void login(INTLBaseParams params, String s) {
        INTLLog.i("Apple Login: " + params.seq_id_);
        String webAppID = INTLConfig.getConfig(APPLE_WEB_APP_ID_CONFIG_KEY, "");
        if (TextUtils.isEmpty(webAppID)) {
            // With no web app id there is nothing to put in app_id, so the error goes back on
            // callback 101 and no page is opened.
            IT.onPluginRetCallback(101, new INTLAuthResult(params.method_id_, 13), params.seq_id_);
            return;
        }
        String webLoginUrl = getWebLoginUrl(webAppID);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("visibleShareMore", false);
            jsonObject.put("isSameProcessWebView", true);
            jsonObject.put("seqID", params.seq_id_);
            jsonObject.put("methodID", params.method_id_);
            jsonObject.put("observerID", 0x6f);
        } catch (Exception e) {
            e.printStackTrace();
            IT.onPluginRetCallback(101, new INTLAuthResult(params.method_id_, -1), params.seq_id_);
        }
        // login returns right after opening the page; this class sends no success callback of its
        // own for a web login.
        INTLWebView.openUrl(webLoginUrl, 1, false, false, false, jsonObject.toString());
    }

    @Override
    public void logout(INTLBaseParams params) {
        INTLLog.i("Apple Logout: " + params.seq_id_);
        // Nothing is stored locally for Apple, so logout only reports callback 105 with
        // INTLResult(107, 0).
        IT.onPluginRetCallback(105, new INTLResult(107, 0), params.seq_id_);
    }

    @Override
    public int getAuthOverTime() {
        // The timeout comes from INTLAuth's web-auth lookup, which is handed 45; DiscordAuth uses
        // the same call.
        return INTLAuth.getPluginWebAuthOverTime(45);
    }

    @Override
    public boolean isAutoRefreshTokenEnabled(String channelName) {
        INTLLog.i("[ " + channelName + " ] isAutoRefreshTokenEnabled");
        // Returns true for every channelName; the name is only logged.
        return true;
    }

    private String getWebLoginUrl(String webAppID) {
        String webUrl = INTLConfig.getConfig(LABEL_APPLE_CONFIG_WEB_URL, "");
        // A configured APPLE_CONFIG_WEB_URL wins; an empty one falls back to the common web domain
        // joined with the thirdlogin page path.
        if (TextUtils.isEmpty(webUrl)) {
            webUrl = INTLConfig.getJSSDKCommonWebDomainUrl(COMMON_WEB_URL_ACTION_PATH);
        }
        // For app id abc this gives "channelid=15&channel=Apple&app_id=abc&intl_host=" plus the
        // INTL_URL config value, which is then encoded as a single query value.
        String extraParams = "channelid=" + APPLE_CHANNEL_ID + "&channel=" + APPLE_CHANNEL_NAME + "&app_id=" + webAppID + "&intl_host=" + INTLConfig.getConfig("INTL_URL", "");
        String url = webUrl + "?gameid=" + INTLConfig.getConfig("GAME_ID", 0) + "&extra_params=" + encodeParams(extraParams);
        INTLLog.i("Apple login by web url:" + url);
        return url;
    }

    private String encodeParams(String params) {
        StringBuilder sb = new StringBuilder(params);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '_' && c != '.' && c != '~') {
                // Any char other than a letter, digit or one of -_.~ becomes '%' plus its code in
                // lowercase hex, e.g. '=' gives "%3d" and '&' gives "%26", so the inner pairs
                // cannot split the outer query string.
                String encoded = "%" + Integer.toHexString(c);
                sb.replace(i, i + 1, encoded);
                // skip the inserted escape sequence
                i += encoded.length() - 1;
            }
        }
        return sb.toString();
    }
}
