package com.syrotro.gcloud.msdk.common;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;

public class LineUtil {

    public static final String MSDK_LINE_CHANNEL        = "Line";
    public static final int    MSDK_LINE_CHANNEL_ID     = 14;
    public static final String LINE_CHANNEL_APPID       = "LINE_CHANNEL_ID";
    public static final String LINE_CHECK_SDK_VERSION_ENABLE  = "LINE_CHECK_SDK_VERSION_ENABLE";

    public static LineApiClient lineApiClient;

    /**
     * get Line channel ID.
     *
     * @return the configured channel ID, or an empty string
     */
    public static String getLineChannelID() {
        return IT.getConfig(LINE_CHANNEL_APPID, "");
    }

    /**
     * check if need check Line SDK version
     */
    public static boolean checkSDKVersionIsEnable() {
        // Defaults to true when the key is not configured.
        return IT.getConfig(LINE_CHECK_SDK_VERSION_ENABLE, true);
    }

    /**
     * get Line SDK version
     */
    public static String getLineSDKVersion(String from) {
        String lineVersion="";
        try {
                lineVersion = "5.6.2";
        } catch (Exception e) {
            MSDKLog.e("[ " + from + " ] catch exception : " + e.getMessage());
        }
        return lineVersion;
    }

    /**
     * Initialize the Line API client with the configured channel ID and report the plugin.
     */
    public static void initialize(String from) {
        // The builder needs the activity as its context, so nothing is built or reported until
        // MSDKPlatform.initialize() has set it.
        if (MSDKPlatform.getActivity() == null) {
            MSDKLog.e("[ " + from + " ]must execute MSDKPlatform.initialize() first !!!");
        } else {

            // 如果 lineApiClient 未初始化
            if (lineApiClient == null) {
                // 如果 Line 渠道 appId 不存在，则不初始化 lineApiClient
                if (IT.isEmpty(getLineChannelID())) {
                    MSDKLog.d("[ " + from + " ] config " + LINE_CHANNEL_APPID + " is empty !");
                } else {
                    MSDKLog.d("[ " + from + " ] " + LINE_CHANNEL_APPID + " is " + getLineChannelID());
                    // Built only once and kept; an empty channel ID leaves the client null, so a
                    // later call tries again with the current config.
                    lineApiClient =
                            new LineApiClientBuilder(MSDKPlatform.getActivity(), getLineChannelID()).build();
                }
            }
            // Reported on every call that has an activity, even when no client was built.
            IT.reportPlugin("", MSDK_LINE_CHANNEL, getLineSDKVersion(from), from, null);
        }
    }
}
