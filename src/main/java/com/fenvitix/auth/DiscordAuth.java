/*
 * Starts Discord sign-in through the same web login page flow as AppleAuth. login builds the page
 * URL from config and opens it in a webview with a JSON string carrying the call's seq and method
 * ids, then returns without a success callback of its own. No app id is needed here, and channel
 * id 26 is written inline. Logout clears web storage before reporting success.
 */
package com.fenvitix.auth;

import android.text.TextUtils;
import android.webkit.WebStorage;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.webview.INTLWebView;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.TokenRefreshInterface;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import org.json.JSONObject;

public class DiscordAuth implements AuthInterface, TokenRefreshInterface {
    public DiscordAuth(String appID){
        INTLLog.i("[ " + appID + "] DiscordAuth Login initialize start");
        IT.reportPlugin("INTLDiscord", "1.29.01.067", "Discord", "1.4.9649", appID);
    }

    @Override
    public void login(INTLBaseParams params, String s) {
        INTLLog.i("Discord Login: " + params.seq_id_);
        String discordLoginWebUrl = getDiscordLoginWebUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("visibleShareMore", false);
            jsonObject.put("isSameProcessWebView", true);
            jsonObject.put("seqID", params.seq_id_);
            jsonObject.put("methodID", params.method_id_);
            jsonObject.put("observerID", 0x6f);
        } catch (Exception e) {
            INTLLog.e("Assemble params failed: " + e.getMessage());
            // A failure while filling the JSON is reported on callback 106 with INTLResult(-1),
            // where AppleAuth uses 101.
            IT.onPluginRetCallback(106, new INTLResult(-1), params.seq_id_);
        }
        INTLWebView.openUrl(discordLoginWebUrl, 1, false, false, false, jsonObject.toString());
    }

    @Override
    public void logout(INTLBaseParams params) {
        INTLLog.i("Discord Logout: " + params.seq_id_);
        // Clears the web storage data kept by the app's WebViews for all origins, so a later web
        // login does not start from data the Discord page saved.
        WebStorage.getInstance().deleteAllData();
        IT.onPluginRetCallback(105, new INTLResult(107, 0), params.seq_id_);
    }

    @Override
    public int getAuthOverTime() {
        return INTLAuth.getPluginWebAuthOverTime(45);
    }

    @Override
    public boolean isAutoRefreshTokenEnabled(String channelName) {
        INTLLog.i("[ " + channelName + " ] isAutoRefreshTokenEnabled");
        return true;
    }

    private String getDiscordLoginWebUrl() {
        // An empty DISCORD_CONFIG_WEB_URL falls back to the common web domain with the thirdlogin
        // page path.
        String webUrl = INTLConfig.getConfig("DISCORD_CONFIG_WEB_URL", "");
        if (TextUtils.isEmpty(webUrl)) {
            webUrl = INTLConfig.getJSSDKCommonWebDomainUrl("jssdk/webview-thirdlogin.html");
        }
        // Unlike AppleAuth there is no app_id pair; the string is
        // "channelid=26&channel=Discord&intl_host=" plus the INTL_URL config value.
        String extraParams = "channelid=26&channel=Discord&intl_host=" + INTLConfig.getConfig("INTL_URL", "");
        String url = webUrl + "?gameid=" + INTLConfig.getConfig("GAME_ID", 0) + "&extra_params=" + encodeParams(extraParams);
        INTLLog.i("Discord login by web url:" + url);
        return url;
    }

    /**
     * Same rule as in AppleAuth: letters, digits and -_.~ stay as they are, and any other char
     * becomes '%' plus lowercase hex, e.g. ':' becomes "%3a" and '=' becomes "%3d".
     */
    private String encodeParams(String params) {
        StringBuilder sb = new StringBuilder(params);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '_' && c != '.' && c != '~') {
                String encoded = "%" + Integer.toHexString(c);
                sb.replace(i, i + 1, encoded);
                // skip the inserted escape sequence
                i += encoded.length() - 1;
            }
        }
        return sb.toString();
    }
}
