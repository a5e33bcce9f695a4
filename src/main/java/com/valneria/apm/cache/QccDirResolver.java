/*
 * Resolves the QCC directory path. A non-empty path in the app manifest's metadata wins and is
 * made to end in a slash. Otherwise it picks one of four encoded values from two flags, the
 * portal's publish mode and whether a pre-publish marker file exists, and decodes the choice
 * through ResourceUtils.
 */
package com.valneria.apm.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.valneria.apm.portal.PortalConfig;
import com.valneria.apm.utils.Logger;
import com.valneria.apm.utils.ResourceUtils;

import java.io.File;

public class QccDirResolver {
    /**
     * Reports pre-publish mode if either of two marker files exists, checked in order. The
     * do/while(false) only lets the catch break out and fall through to false.
     */
    private boolean isPrePubMode() {
        do {
            // strategy 1
            File f = new File("");
            if (f.exists()) {
                Logger.warn("QCC PrePub Mode enabled by strategy 1");
                return true;
            }
            // strategy 2
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                if (sdCard != null) {
                    File f2 = new File(sdCard, "");
                    if (f2.exists()) {
                        Logger.warn("QCC PrePub Mode enabled by strategy 2");
                        return true;
                    }
                }
            } catch (Exception e) {
                Logger.error("" + e.getMessage());
                break;
            }
        } while (false);
        return false;
    }

    public String getQccDir(Context context) {
        String result = null;

        PackageManager packageManager = context.getPackageManager();
        // Without a PackageManager, neither the metadata nor the encoded fallback is tried, and
        // the caller gets an empty string rather than null.
        if (packageManager == null) {
            return "";
        }
        try {
                ApplicationInfo ai = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    result = ai.metaData.getString("", "");
                }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (result != null && !"".equals(result)) {
            // Adds one '/' when it is missing, so "/data/qcc" becomes "/data/qcc/". A value that
            // already ends in '/' is returned unchanged.
            if (result.charAt(result.length() - 1) != '/') {
                result = result + '/';
            }
            return result;
        }

        boolean isPU = PortalConfig.getInstance().isPublish();
        // Pre-publish detection touches the file system, so it runs only when the metadata gives
        // no usable path.
        boolean isPP = isPrePubMode();

        String realPkg;
        if (isPU) {
            if (isPP) {                // QCC:PU | BP:PP
                realPkg = "";
            } else {                   // QCC:PU | BP:PU
                realPkg = "";
            }
        } else {
            if (isPP) {                // QCC:TS | BP:PP
                realPkg = "";
            } else {                   // QCC:TS | BP:PU
                realPkg = "";
            }
        }
        return ResourceUtils.decode(realPkg);
    }
}
