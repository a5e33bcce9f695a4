package com.valneria.apm.util;

/**
 * Default server URLs by key. This build names no server: the URLs are settings, taken from the
 * manifest's meta-data, so every key answers "NA", the package's mark for "not configured".
 */
public class ConfigUrls {
    public static String getUrl(String key) {
        return "NA";
    }
}
