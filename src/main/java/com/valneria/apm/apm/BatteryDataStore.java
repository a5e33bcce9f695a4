/*
 * Holds the latest battery capacity, plug state, voltage and temperature in one process-wide
 * instance. The fields are volatile, so a value set on one thread is seen on another without
 * locking.
 */
package com.valneria.apm.apm;

/**
 * The latest battery readings, shared by the battery receiver and the battery helper.
 */
public class BatteryDataStore {
    private static final BatteryDataStore instance = new BatteryDataStore();

    private volatile int capacity;
    private volatile int plugged;
    private volatile int voltage;
    private volatile int temperature;

    public static BatteryDataStore getInstance() {
        return instance;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setPlugged(int plugged) {
        this.plugged = plugged;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }
}
