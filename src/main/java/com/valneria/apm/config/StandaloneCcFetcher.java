/*
 * Downloads a named standalone config file over HTTP on a background thread and keeps it in
 * app-private storage. run picks the base URL from manifest meta-data through getCcUrl, or from
 * ConfigUrls when none is set, then calls fetchStandaloneCc up to five times. Each download goes
 * to a temporary file that is renamed over the cached file only after the whole body is written,
 * so a failed attempt leaves the earlier copy in place. isPrePubMode looks for flag files and, if
 * one exists, adds a "pre_pub_" prefix to the requested name.
 */
package com.valneria.apm.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.valneria.apm.apm.ApmConstants;
import com.valneria.apm.util.ConfigUrls;
import com.valneria.apm.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StandaloneCcFetcher implements Runnable {
  private final Context context;
  private final String ccName;
  /**
   * Set only after a successful rename; run checks it so that a repeated run on the same instance
   * stops without downloading again.
   */
  private boolean fetched;

  public StandaloneCcFetcher(Context context, String ccName) {
    this.context = context;
    this.ccName = ccName;
    this.fetched = false;
  }

  /**
   * Reads the CC base URL from the manifest meta-data, appending a trailing slash
   * when missing. Returns "NA" when it is not configured or empty.
   */
  public static String getCcUrl(Context context) {
    PackageManager packageManager = context.getPackageManager();
    if (packageManager == null) {
      return "NA";
    }
    String url = "NA";

    try {
      ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      // The empty-string default makes a key that is present but empty count as unconfigured, so
      // url stays "NA"; it also guarantees charAt below never sees an empty string.
      if (appInfo.metaData != null && !appInfo.metaData.getString("VALNERIA.CC_URL", "").isEmpty()) {
        url = appInfo.metaData.getString("VALNERIA.CC_URL", "NA");
      }
    } catch (PackageManager.NameNotFoundException e) {
      Logger.info("getManifestTargetURL" + e.getMessage());
    }

    if (url != null && !"NA".equals(url)) {
      if (url.charAt(url.length() - 1) != '/') {
        url = url + '/';
      }
    }
    return url;
  }

  private boolean fetchStandaloneCc(String baseUrl) {
    StringBuilder sb = new StringBuilder();
    sb.append(baseUrl);
    if (isPrePubMode()) {
      sb.append("pre_pub_");
    }
    sb.append(ccName).append("_new_json");
    String urlStr = sb.toString();
    Logger.debug("Begin to fetch standalone cc: " + urlStr);

    long startTime = System.currentTimeMillis();

    HttpURLConnection conn = null;
    InputStream inputStream = null;
    BufferedOutputStream bufferedOutputStream = null;
    try {
      URL url = new URL(urlStr);
      conn = (HttpURLConnection) url.openConnection();
      if (conn == null) {
        return false;
      }

      conn.setConnectTimeout(10_000);
      conn.setReadTimeout(10_000);
      conn.connect();

      int responseCode = conn.getResponseCode();
      // -1 means no valid HTTP status was returned; -1 and any 4xx or 5xx code are treated as
      // failure, leaving the cached file untouched.
      if (responseCode == -1 || responseCode >= 400) {
        conn.disconnect();
        Logger.warn("url resp code : " + conn.getResponseCode());
        Logger.info("use cached standalone cc");
        return false;
      }

      inputStream = conn.getInputStream();

      if (inputStream == null) {
        Logger.info("use cached standalone cc, input stream is null");
        return false;
      }

      // The body goes to a temporary file that replaces the cached config only once complete.
      context.deleteFile("apm_standalone_cc.tmp");
      FileOutputStream fos = context.openFileOutput("apm_standalone_cc.tmp", Context.MODE_PRIVATE);
      if (fos == null) {
        return false;
      }

      bufferedOutputStream = new BufferedOutputStream(fos);
      byte[] buff = new byte[1024];
      int len;
      while ((len = inputStream.read(buff)) != -1) {
        bufferedOutputStream.write(buff, 0, len);
      }
      bufferedOutputStream.flush();
      // This rename is what replaces the cached config; if it fails, the attempt counts as failed
      // and fetched stays false.
      if (!context.getFileStreamPath("apm_standalone_cc.tmp").renameTo(context.getFileStreamPath("apm_standalone_cc"))) {
        return false;
      }
      long fetchTime = System.currentTimeMillis() - startTime;
      Logger.debug("standalone cc file fetch time is : " + fetchTime);
      this.fetched = true;

      return true;
    } catch (Exception e) {
      Logger.error("Fetch cc file error: " + e.getMessage());
      return false;
    } finally {
      // The cleanup runs on every path, including the early returns, so streams are closed and the
      // connection is released after each attempt.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException ignored) {
        }
      }

      if (conn != null) {
        conn.disconnect();
      }

      if (bufferedOutputStream != null) {
        try {
          bufferedOutputStream.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  private boolean isPrePubMode() {
    // The /data/local/tmp flag wins first; the external storage flag is checked only if it is
    // absent, and any exception there is logged and treated as no pre-pub mode.
    if (new File("/data/local/tmp/" + ApmConstants.PRE_PUB_FLAG_FILE).exists()) {
      Logger.warn("CC PrePub Mode enabled by strategy 1");
      return true;
    }
    try {
      File sdcardDir = Environment.getExternalStorageDirectory();
      File prePubCcFlagFile = null;
      if (sdcardDir != null) {
        prePubCcFlagFile = new File(sdcardDir, ApmConstants.PRE_PUB_FLAG_FILE);
      }
      if (prePubCcFlagFile != null && prePubCcFlagFile.exists()){
        Logger.warn("CC PrePub Mode enabled by strategy 2");
        return true;
      }
    } catch (Exception e) {
      Logger.error("CC Pub error: " + e.getMessage());
    }
    return false;
  }

  public void start() {
    // The fetch runs on its own thread because each attempt can block for up to the 10 second
    // timeouts plus the 100 ms pauses.
    Thread thread = new Thread(this);
    thread.setName("APM-STANDALONE-CC");
    thread.start();
  }

  @Override
  public void run() {
    String url = getCcUrl(context);

    if (url.equals("NA")) {
      // Falls back to the URL from ConfigUrls when the manifest gives none.
      url = ConfigUrls.getUrl("");
    }

    // Up to 5 attempts, 100 ms apart, until the config has been fetched.
    int retryCount = 0;
    while (retryCount < 5) {
      if (fetched) {
        return;
      }
      retryCount++;
      if (fetchStandaloneCc(url)) {
        return;
      }
      try {
        Thread.sleep(100L);
      } catch (Exception ignored) {
      }
    }
  }
}
