// Stand-in for the CrashSight SDK's CrashReport and its report server's client (the SDK is not part
// of this build). initCrashReport installs an uncaught-exception handler: on a crash it asks the
// callback for its map, extra data and log path, POSTs a JSON report to the server URL, then hands
// the crash on to the handler that was there before. The handler is installed once per process: a
// later call that finds it still the default handler only takes the new app id and callback.
package com.dravovik.crashsight.crashreport;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class CrashReport {
    private static final String TAG = "CrashReport";
    public static final int CRASH_TYPE_JAVA = 0;

    private static volatile String serverUrl;
    private static volatile String appId;
    private static volatile String appVersion;
    private static volatile CrashHandleCallback callback;

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static void setAppVersion(String version) {
        appVersion = version;
    }

    public static void initCrashReport(Context context, String id, boolean debugMode, UserStrategy strategy) {
        appId = id;
        callback = strategy.callback;
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof Reporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new Reporter(Thread.getDefaultUncaughtExceptionHandler()));
        }
    }

    private static class Reporter implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        Reporter(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            try {
                report(callback, error);
            } catch (Exception e) {
                Log.e(TAG, "crash report failed: " + e);
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }

    private static void report(CrashHandleCallback callback, Throwable error) throws Exception {
        StringWriter stack = new StringWriter();
        error.printStackTrace(new PrintWriter(stack));
        String type = error.getClass().getName();
        String message = String.valueOf(error.getMessage());
        JSONObject report = new JSONObject();
        report.put("appId", appId);
        report.put("appVersion", appVersion == null ? "" : appVersion);
        report.put("crashType", type);
        report.put("message", message);
        report.put("stack", stack.toString());
        if (callback != null) {
            Map<String, String> map = callback.onCrashHandleStart(CRASH_TYPE_JAVA, type, message, stack.toString());
            report.put("userData", new JSONObject(map == null ? new java.util.HashMap<String, String>() : map));
            byte[] extra = callback.onCrashHandleStart2GetExtraDatas(CRASH_TYPE_JAVA, type, message, stack.toString());
            if (extra != null) {
                report.put("extraData", Base64.encodeToString(extra, Base64.NO_WRAP));
            }
            String logPath = callback.onCrashHandleStart2GetLogPath(CRASH_TYPE_JAVA, type, message, stack.toString());
            if (logPath != null) {
                report.put("logPath", logPath);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(report.toString().getBytes(StandardCharsets.UTF_8));
        }
        Log.d(TAG, "crash report sent, status " + connection.getResponseCode());
        connection.disconnect();
    }

    public static class UserStrategy {
        private CrashHandleCallback callback;

        public UserStrategy(Context context) {
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
            this.callback = callback;
        }
    }

    public static class CrashHandleCallback {
        public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        public synchronized String onCrashHandleStart2GetLogPath(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }
}
