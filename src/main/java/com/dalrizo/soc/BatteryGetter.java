/*
 * Caches the latest battery state from ACTION_BATTERY_CHANGED broadcasts, received by a receiver
 * registered on the Unity activity, which is found by reflection. Init must succeed before any
 * value changes, and until the first broadcast arrives the getters return the field defaults.
 * Destroy unregisters the receiver from the same activity. The getters only read the cached fields
 * and never query the system themselves.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryGetter
{
	private Activity m_UnityActivity = null;
	private ActivityManager m_ActivityManager = null;
	private int m_Level  = 0;
	/**
	 * Defaults to 100, so GetUnityBatteryLevel gives 0.0 before the first broadcast instead of
	 * 0/0.
	 */
	private int m_Scale  = 100;
	private int m_Status = BatteryManager.BATTERY_STATUS_UNKNOWN;
	private int m_Health = 0;
	private int m_Plugged = 0;
	private float m_Temperature = 0.0f;
	private float m_Voltage     = 0.0f;

	private BroadcastReceiver m_BroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null)
			{
				return;
			}
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
			{
				// The temperature extra is in tenths of a degree Celsius, for example 325 becomes
				// 32.5; a missing extra becomes -0.1.
				m_Temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) * 0.1f;
				m_Level  = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				m_Scale  = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				m_Status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				m_Health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
				// The voltage extra is in millivolts, for example 4200 becomes 4.2.
				m_Voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) * 0.001f; // volts
				m_Plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			}
		}
	};

	public boolean Init()
	{
		if(m_UnityActivity == null)
		{
			try
			{
				// UnityPlayer.currentActivity is read by reflection, so this class has no
				// compile-time dependency on Unity; any lookup failure makes Init return false
				// without registering.
				Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
				java.lang.reflect.Field field = unityPlayer.getDeclaredField("currentActivity");
				m_UnityActivity = (Activity) field.get(unityPlayer);
			}
			catch(ClassNotFoundException e)
			{
				return false;
			}
			catch(IllegalAccessException e)
			{
				return false;
			}
			catch(NoSuchFieldException e)
			{
				return false;
			}
			// This check runs only on the first successful lookup; later Init calls reuse the
			// stored activity.
			if(m_UnityActivity == null)
			{
				return false;
			}
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state right away
		// and the fields are filled without waiting for a change.
		m_UnityActivity.registerReceiver(m_BroadcastReceiver, filter);

		return true;
	}

	public void Destroy()
	{
		if(m_UnityActivity != null)
		{
			// Does nothing when Init never found an activity.
			m_UnityActivity.unregisterReceiver(m_BroadcastReceiver);
		}
	}

	public int GetUnityBatteryStatus()
	{
		// BatteryManager status constants start at 1 with UNKNOWN, and subtracting 1 makes them
		// zero-based. For example, CHARGING (2) becomes 1, and the default UNKNOWN becomes 0.
		return(m_Status - 1);
	}

	public float GetUnityBatteryLevel()
	{
		// Float division of level by scale, for example 45/100 gives 0.45.
		return ((float)m_Level/m_Scale);
	}

	public float GetTemperature()
	{
		return m_Temperature;
	}

	public int GetLevel()
	{
		return m_Level;
	}

	public int GetScale()
	{
		return m_Scale;
	}

	public float GetVoltage()
	{
		return m_Voltage;
	}

	public int GetStatus()
	{
		return m_Status;
	}

	public int GetHealth()
	{
		return m_Health;
	}

	public int GetPlugged( )
	{
		return m_Plugged;
	}
}
