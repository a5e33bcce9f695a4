/*
 * Reports device thermal state in three ways. The first is the last status pushed to a system
 * listener. The second is a cache of headroom and current status refreshed by an optional
 * background poller. The third is a direct query on demand. Init finds the activity by reflection,
 * gets PowerManager and registers the listener. StartMonitorHeadroom schedules the poller, and
 * Destroy unregisters the listener and stops the poller. The shared fields are volatile because
 * the listener and the poller write them on their own threads while callers read them elsewhere.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThermalObserver
{
    private Activity m_UnityActivity = null;
    private PowerManager m_PowerManager = null;
    /**
     * -1 until the listener first fires.
     */
    private volatile int m_ThermalStatus = -1;
    /**
     * THERMAL_STATUS_NONE until the poller's first run.
     */
    private volatile int m_ThermalStatusCache = PowerManager.THERMAL_STATUS_NONE;
    /**
     * 0.0 until the poller's first run.
     */
    private volatile float m_ThermalHeadroom = 0.0f;
    private ScheduledExecutorService m_UpdateHeadroomService = null;

    /**
     * Finds the activity through UnityPlayer.currentActivity by reflection. Returns false if that
     * class or field is missing. A second Init before Destroy keeps the listener already
     * registered.
     */
    public boolean Init()
    {
        // The activity is looked up once and kept until Destroy.
        if (m_UnityActivity == null)
        {
            try
            {
                Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
                Field cls_currentActivity = cls.getDeclaredField("currentActivity");
                // currentActivity is read as a static field, so the argument to get is ignored.
                m_UnityActivity = (Activity) cls_currentActivity.get(cls);
            }
            catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException exception) {
                return false;
            }
        }

        if (m_PowerManager != null)
        {
            return true;
        }

        m_PowerManager = (PowerManager) m_UnityActivity.getSystemService(Context.POWER_SERVICE);
        if (m_PowerManager != null)
        {
            m_PowerManager.addThermalStatusListener(m_ThermalStatusChangedListener);
        }

        return true;
    }

    /**
     * After Destroy, a new Init looks up the activity again and registers the listener again.
     */
    public void Destroy()
    {
        if (m_PowerManager != null)
        {
            m_PowerManager.removeThermalStatusListener(m_ThermalStatusChangedListener);
        }

        StopMonitorHeadroom();

        m_PowerManager = null;
        m_UnityActivity = null;
    }

    /**
     * Replaces any running poller. The first run comes after 5 seconds, then one every
     * intervalSeconds, so an interval of 10 runs at 5, 15, 25 seconds. A value of zero or less
     * makes scheduleAtFixedRate throw IllegalArgumentException.
     */
    public void StartMonitorHeadroom(long intervalSeconds)
    {
        StopMonitorHeadroom();

        Runnable updateHeadroom = new Runnable() {
            @Override
            public void run() {
                // A forecast of 0 asks for the current headroom rather than a prediction.
                m_ThermalHeadroom = GetThermalHeadroom(0);
                m_ThermalStatusCache = GetCurrentThermalStatus();
            }
        };

        m_UpdateHeadroomService = Executors.newSingleThreadScheduledExecutor();
        m_UpdateHeadroomService.scheduleAtFixedRate(updateHeadroom, 5, intervalSeconds, TimeUnit.SECONDS);
    }

    public void StopMonitorHeadroom()
    {
        if (m_UpdateHeadroomService != null)
        {
            // shutdownNow interrupts a run in progress and drops all future runs.
            m_UpdateHeadroomService.shutdownNow();
            m_UpdateHeadroomService = null;
        }
    }

    private PowerManager.OnThermalStatusChangedListener m_ThermalStatusChangedListener = new PowerManager.OnThermalStatusChangedListener() {
        @Override
        public void onThermalStatusChanged(int i) {
            // Runs on the listener's thread. The volatile field makes the value visible to other
            // readers.
            m_ThermalStatus = i;
        }
    };

    public int GetThermalStatus()
    {
        return m_ThermalStatus;
    }

    public float GetThermalHeadroomCache()
    {
        return m_ThermalHeadroom;
    }

    public int GetThermalStatusCache()
    {
        return m_ThermalStatusCache;
    }

    public int GetCurrentThermalStatus()
    {
        // Read once, since Destroy may clear the field while the poller is here.
        PowerManager powerManager = m_PowerManager;
        if (powerManager != null)
        {
            return powerManager.getCurrentThermalStatus();
        }

        return PowerManager.THERMAL_STATUS_NONE;
    }

    /**
     * forecastSeconds is passed through unchanged. Returns 0.0 when no PowerManager is set.
     */
    public float GetThermalHeadroom(int forecastSeconds)
    {
        PowerManager powerManager = m_PowerManager;
        if (powerManager != null)
        {
            return powerManager.getThermalHeadroom(forecastSeconds);
        }

        return 0.0f;
    }
}
