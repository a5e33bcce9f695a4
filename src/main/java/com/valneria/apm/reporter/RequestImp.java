/*
 * Uploads a locally stored report file by HTTP POST and deletes the file afterwards. report checks
 * the file, request runs the attempt and redirect loop, executePost opens a connection through
 * getHttpUrlConnection and streams the file into it, and readResponse collects the reply body. The
 * target URL is fixed once in the constructor: it comes from ConfigUrls and can be overridden by
 * manifest meta-data. reportByValneRia works only through the single statically stored instance.
 * After a successful reply, its headers are left in the public responseHeaders field.
 */
package com.valneria.apm.reporter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.valneria.apm.apm.ApmConstants;
import com.valneria.apm.util.StorageUtil;
import com.valneria.apm.utils.Logger;
import com.valneria.apm.util.ConfigUrls;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class RequestImp {

	public static final int CONNECT_TIMEOUT = 30 * 1000;
	/**
	 * 10 seconds; RETRY_PERIOD below uses the same product.
	 */
	public static final int READ_TIMEOUT = 1 * 10 * 1000;
	public static final int MAX_REDIRECT_TIMES = 1;
	public static final int RETRY_TIMES = 1;
	public static final int RETRY_PERIOD = 1 * 10 * 1000;

	/**
	 * 响应头
	 */
	public Map<String, String > responseHeaders = null;

	/**
	 * Keeps only the first value of each header name, so a header sent several times loses all but
	 * one value.
	 */
	private Map<String, String> getResponseHeaders(HttpURLConnection connection){
		HashMap<String, String> resultHeaders = new HashMap<>();
        // 获取所有响应头字段
        Map<String, List<String>> headers = connection.getHeaderFields();
        // 遍历输出各个字段
        if(headers == null || headers.size() == 0){
            return null;
        }
        for (String key : headers.keySet()) {
            List<String> values = headers.get(key);
            if (values != null && values.size() >= 1) {
                resultHeaders.put(key, values.get(0));
            }
        }
		return resultHeaders;
	}

	private static RequestImp instance = null;

	/**
	 * Returns false without sending anything until getInstance has created the instance.
	 */
	public static boolean reportByValneRia() {
		if (instance != null) {
			return instance.report();
		}

		return false;
	}

	private String url = "NA";

	protected Context mContext = null;

	/**
	 * Manifest meta-data under TARGETURL_KEY overrides the ConfigUrls value. If the package lookup
	 * fails, the ConfigUrls value stays.
	 */
	private RequestImp(Context ctx) {
		mContext = ctx;
		url = ConfigUrls.getUrl(ApmConstants.APP_KEY);
		PackageManager pm = mContext.getPackageManager();
		if (pm != null) {
			try {
				ApplicationInfo info = pm.getApplicationInfo(
						mContext.getPackageName(), PackageManager.GET_META_DATA);
				Bundle metaData = info.metaData;
				if (metaData != null) {
					url = metaData.getString(ApmConstants.TARGETURL_KEY, url);
				}
				Logger.debug("getManifestTargetURL: " + url);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.debug("getManifestTargetURL " + e.getMessage());
			}
		}
	}

	/**
	 * The first caller's context is kept and contexts passed later are ignored.
	 */
	public static RequestImp getInstance(Context ctx) {
		if (instance == null) {
			instance = new RequestImp(ctx);
		}

		return instance;
	}

	/**
	 * Sets a TLS socket factory built with the platform's default trust managers as the
	 * process-wide default for HTTPS connections. On failure the stack trace is printed and the
	 * previous default stays.
	 */
	private static void useDefaultTrustManagers() {

		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// default trust managers, so server certificates are verified
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a connection whose body is written but whose response is not yet read; the caller
	 * asks for the response code and disconnects. Header values are URL-encoded as UTF-8, so a
	 * space is sent as a plus sign. Any failure while writing drops the connection and returns
	 * null.
	 */
	protected HttpURLConnection executePost(String destUrl, File data,
                            Map<String, String> headers) {

		if (destUrl == null) {
			Logger.error("destUrl is null.");
			return null;
		}

		useDefaultTrustManagers();
		HttpURLConnection connection = getHttpUrlConnection(destUrl);
		if (connection == null) {
			Logger.error("Failed to get HttpURLConnection object.");
			return null;
		}

		OutputStream outputStream = null;
		FileInputStream fis = null;
		try {
			if (headers != null && headers.size() > 0) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					Logger.debug("key = " + entry.getKey() + ", value = "
							+ entry.getValue());
					connection.setRequestProperty(entry.getKey(),
							URLEncoder.encode(entry.getValue(), "utf-8"));
				}
			}

			outputStream = connection.getOutputStream();

			fis = new FileInputStream(data);

			if (data != null) {
				Logger.debug("outputStream.write...");
				byte buffer[] = new byte[1024];
				int len = 0;
				int total = 0;
				// Copies in 1 KB chunks; total feeds only the log line.
				while ((len = fis.read(buffer)) != -1) {
					total += len;
					outputStream.write(buffer, 0, len);
				}

				Logger.info(destUrl + " outputStream.write done, totalSz: "
						+ total);
			} else {
				byte b = 0;

				outputStream.write(b);
			}
		} catch (Throwable e) {
			Logger.error("Failed to upload, please check your network. " + e.getMessage());
			connection.disconnect();
			return null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {

			}
		}
		return connection;
	}



	protected HttpURLConnection getHttpUrlConnection(String destUrl) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(destUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);

			// Redirects are not followed automatically, so request can count them and post to the
			// Location itself.
			connection.setInstanceFollowRedirects(false);
		} catch (Throwable e) {
			Logger.error(e.getMessage());

			return null;
		}

		return connection;
	}

	/**
	 * 301, 302, 303 and 307 count as redirects; 308 and all other codes do not.
	 */
	protected boolean isRedirect(int code) {
		if (code == HttpURLConnection.HTTP_MOVED_PERM // 301
				|| code == HttpURLConnection.HTTP_MOVED_TEMP // 302
				|| code == HttpURLConnection.HTTP_SEE_OTHER // 303
				|| code == 307) {
			return true;
		}

		return false;
	}

	/**
	 * Reads the input stream on 200 and the error stream otherwise. Any failure while reading
	 * returns null instead of partial data.
	 */
	protected byte[] readResponse(HttpURLConnection connection) {
		if (connection == null) {
			return null;
		}

		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;

		InputStream in = null;
		try {
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				in = connection.getInputStream();
			} else {

				in = connection.getErrorStream();
			}

			bis = new BufferedInputStream(in);
			baos = new ByteArrayOutputStream();

			int readBytes;
			byte[] buffer = new byte[1024];
			while (true) {
				// Stops on end of stream (-1) or on a zero-length read.
				if ((readBytes = bis.read(buffer)) <= 0) {
					break;
				}

				baos.write(buffer, 0, readBytes);
			}
			baos.flush();

			return baos.toByteArray();
		} catch (Throwable e) {
			Logger.warn(e.getMessage());

			return null;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns true only when a request got a 200 reply. The file is deleted after the request
	 * whether or not it succeeded, so a failed upload leaves nothing to send next time.
	 */
	public boolean report() {

		if (mContext == null) {
			return false;
		}

		// 没有数据
		if(!StorageUtil.fileExists(mContext, ApmConstants.REPORT_FILE_NAME)) {
			return false;
		}

		File file = mContext.getFileStreamPath(ApmConstants.REPORT_FILE_NAME);
		// An empty file is treated like a missing one and is left in place.
		if (file.length() == 0) {
			return false;
		}

		// Passed empty, so executePost sets no extra request headers.
		Map<String, String> headers = new HashMap<String, String>();

		byte[] resp = request(url, file, headers);
		file.delete();

		return resp != null;
	}

	public byte[] request(String url, File data, Map<String, String> headers) {
		if (url == null) {
			Logger.error("reportByValneRia, Failed for no URL.");
			return null;
		}

		// With RETRY_TIMES 1 and MAX_REDIRECT_TIMES 1, a reply that is neither 200 nor a redirect
		// ends after one post. A redirect resets tryTimes to 0 and sets retry, so the next pass
		// posts to the new URL without counting an attempt. A second redirect raises redirectTimes
		// to 2, which ends the loop with null.
		int redirectTimes = 0;
		int tryTimes = 0;
		byte[] response = null;
		boolean retry = false;
		do {
			if (!retry) {
				tryTimes++;
			}

			// Waits RETRY_PERIOD plus a random part below it, which is 10 to just under 20
			// seconds, before any counted attempt after the first.
			if (tryTimes > 1) {
				Logger.debug("try time: " + tryTimes);
				SystemClock.sleep(RETRY_PERIOD
						+ new Random(System.currentTimeMillis())
						.nextInt(RETRY_PERIOD));
			}

			retry = false;

			HttpURLConnection connection = executePost(url, data, headers);
			if (connection == null) {
				Logger.error("Failed to execute post.");
				// continue jumps to the while test, so a failed post uses up the attempt just as a
				// bad reply does.
				continue;
			}

			try {
				int retCode = connection.getResponseCode();
				Logger.info("ret code " + retCode);

				if (retCode == HttpURLConnection.HTTP_OK) {
					// Headers are captured before the body is read, both from the same open
					// connection. The finally block disconnects it even on this return.
					responseHeaders = getResponseHeaders(connection);            //获取服务端返回的字段
					response = readResponse(connection);
					return response;
				} else if (isRedirect(retCode)) {
					// noinspection ConstantConditions
					String destUrl = connection.getHeaderField("Location");
					if (destUrl == null) {
						Logger.error("Failed to redirect: " + retCode);
						// A redirect without a Location header ends the whole request at once.
						return null;
					}

					redirectTimes++;

					Logger.info("redirect code: " + retCode + " ," + "to: "
							+ destUrl);

					tryTimes = 0;
					url = destUrl;
					retry = true;
				}
			} catch (IOException e) {
				Logger.error("getResponse " + e.getMessage());
				continue;
			} finally {
				try {
					connection.disconnect();
				} catch (Throwable e) {
				}
			}
		} while ((redirectTimes <= MAX_REDIRECT_TIMES)
				&& (tryTimes < RETRY_TIMES));

		return null;
	}
}
