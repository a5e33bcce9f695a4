/*
 * Detects screenshots by watching the device's image MediaStore tables. startListen records the
 * start time and registers an observer on both the internal and external image URIs, with changes
 * delivered on the main thread. On each change the newest row by DATE_ADDED is queried. It is
 * reported only if it was added no earlier than the second listening began, its path holds a
 * screenshot keyword, and that path was not reported before. stopListen unregisters both observers
 * and zeroes the start time, so a late change is then ignored.
 */
package com.dalrizo.soc;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Watches MediaStore's images while listening and reports each new screenshot, added after
 * startListen, once to the listener with its path.
 */
public class ScreenShotListenManager {

    public interface OnScreenShotListener {
        void onShot(String imagePath);
    }

    private static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED
    };

    /**
     * Matched as substrings of the lower-cased path, so "/DCIM/Screenshots/a.png" matches
     * "screenshot".
     */
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"
    };

    private final Context context;
    /**
     * Never cleared, so a path is reported at most once for the manager's lifetime, even across
     * stop and start.
     */
    private final Set<String> reportedPaths = new HashSet<>();
    private OnScreenShotListener listener;
    /**
     * Milliseconds when listening began; 0 means not listening, and handleMediaRowData then drops
     * every change.
     */
    private long startListenTime;
    private ContentObserver internalObserver;
    private ContentObserver externalObserver;

    private ScreenShotListenManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ScreenShotListenManager newInstance(Context context) {
        return new ScreenShotListenManager(context);
    }

    public void setListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    public void startListen() {
        startListenTime = System.currentTimeMillis();
        // The observers use a main-looper handler, so onChange, the query and the listener
        // callback all run on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        internalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        externalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);
        // notifyForDescendants is true, so changes to individual image rows under the table URI
        // also reach the observer.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, internalObserver);
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, externalObserver);
    }

    public void stopListen() {
        if (internalObserver != null) {
            context.getContentResolver().unregisterContentObserver(internalObserver);
            internalObserver = null;
        }
        if (externalObserver != null) {
            context.getContentResolver().unregisterContentObserver(externalObserver);
            externalObserver = null;
        }
        startListenTime = 0;
    }

    private void handleMediaContentChange(Uri contentUri) {
        try (Cursor cursor = context.getContentResolver().query(contentUri, PROJECTION, null, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED));
            // DATE_ADDED is in seconds; times 1000 it is comparable with the millisecond start
            // time.
            handleMediaRowData(path, dateAdded * 1000);
        } catch (Exception e) {
            SocLogger.Error("query screenshot failed: " + e.getMessage());
        }
    }

    private void handleMediaRowData(String path, long dateTaken) {
        // Android stores DATE_ADDED in whole seconds, so the start time is compared to the second.
        if (startListenTime == 0 || path == null || dateTaken < startListenTime / 1000 * 1000) {
            return;
        }
        // The keyword check runs first, so only screenshot paths enter the set; add returns false
        // for a path already there.
        if (!isScreenShotPath(path) || !reportedPaths.add(path)) {
            return;
        }
        SocLogger.Info("screenshot: " + path);
        if (listener != null) {
            listener.onShot(path);
        }
    }

    private static boolean isScreenShotPath(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private class MediaObserver extends ContentObserver {
        private final Uri contentUri;

        MediaObserver(Uri contentUri, Handler handler) {
            super(handler);
            this.contentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handleMediaContentChange(contentUri);
        }
    }
}
