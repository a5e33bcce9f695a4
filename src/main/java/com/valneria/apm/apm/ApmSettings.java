package com.valneria.apm.apm;

/**
 * The APM's switches; battery collection is on unless turned off.
 */
public class ApmSettings {
    private static final ApmSettings instance = new ApmSettings();

    private volatile boolean batteryEnabled = true;

    public static ApmSettings getInstance() {
        return instance;
    }

    public boolean isBatteryEnabled() {
        return batteryEnabled;
    }
}
