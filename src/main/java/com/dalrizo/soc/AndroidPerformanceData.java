/*
 * Static probes for the current process and device. Memory comes from Debug, CPU figures from
 * ProcessProxy and CpuUsageData, and CPU frequency and GPU load are read from sysfs text files.
 * CPU profiling takes two calls: BeginCpuUsageProfile fills ProfileUsage, and an End call fills
 * EndProfileUsage and passes the start snapshot to it. Begin must therefore come first, and
 * because the snapshots are shared statics, overlapping profiles overwrite each other. Failed file
 * reads are logged and give fallback values instead of exceptions.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class AndroidPerformanceData
{
	/**
	 * Start snapshot shared by all callers; every BeginCpuUsageProfile overwrites it.
	 */
	public static CpuUsageData  ProfileUsage     = new CpuUsageData();
	/**
	 * End snapshot; it is refreshed by both End methods and by GetNumberOfCores.
	 */
	public static CpuUsageData  EndProfileUsage  = new CpuUsageData();

	private static final String CPU_CUR_FREQ      = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
	private static final String CPU_SCALING_MAX_FREQ  = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
	private static final String CPU_INFO_MAX_FREQ  = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	private static final String GPU_BUSY_PERCENTAGE       = "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage";

	public static float getMemoryUsage(Activity activity)
	{
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);

		// Total PSS is in kilobytes, and dividing by 1024 gives megabytes, for example 204800 kB
		// becomes 200.0.
		return memoryInfo.getTotalPss() / 1024.0f;
	}

	public static float getCpuUsage(Activity activity) throws IOException
	{
		int pid = android.os.Process.myPid();

		float usage = (float) ProcessProxy.GetTopCpuUsage(pid);

		// Scales the ProcessProxy figure down by 100, for example 25 becomes 0.25.
		return usage / 100.0f;
	}

	public static CpuUsageData GetCpuUsageData()
	{
		CpuUsageData info = new CpuUsageData();
		int pid = android.os.Process.myPid();
		info.BuildCpuData(pid);
		return info;
	}

	public static void BeginCpuUsageProfile()
	{
		int pid = android.os.Process.myPid();
		ProfileUsage.BuildCpuData(pid);
	}
	
	public static float EndCpuUsageProfile()
	{
		int pid = android.os.Process.myPid();
		EndProfileUsage.BuildCpuData(pid);
		return EndProfileUsage.GetCpuUsageFrom(ProfileUsage);
	}
	
	public static float[] EndCpuCoresUsageProfile()
	{
		int pid = android.os.Process.myPid();
		EndProfileUsage.BuildCpuData(pid);
		// Per-core counterpart of EndCpuUsageProfile, built from the same pair of snapshots.
		return EndProfileUsage.GetCpuCoresUsageFrom(ProfileUsage);
	}

	public static int GetNumberOfCores()
	{
		int pid = android.os.Process.myPid();
		// Rebuilds EndProfileUsage as a side effect before returning the count from ProcessProxy.
		EndProfileUsage.BuildCpuData(pid);
		return ProcessProxy.getNumberOfCores();
	}


	/**
	 * Reads cpu0's maximum frequency, which sysfs gives in kHz, and divides by 1000 to get MHz,
	 * for example 2400000 becomes 2400.0. A result of exactly 1.0 is treated as a failed first
	 * read, and cpuinfo_max_freq is tried next; if both reads fail, 1.0 is returned.
	 */
	public static float getBIgCpuRate(Activity activity) throws IOException {
		float rate = 1.0f;
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(CPU_SCALING_MAX_FREQ)))) {
			String freqStr = reader.readLine();
			rate = Float.parseFloat(freqStr) / 1000f;
		} catch (Exception e) {
			Log.w("failed: ", e.getMessage());
		}
		if(rate != 1.0f) return rate;

		try (BufferedReader reader = new BufferedReader(new FileReader(new File(CPU_INFO_MAX_FREQ)))) {
			String freqStr = reader.readLine();
			rate = Float.parseFloat(freqStr) / 1000f;
		} catch (Exception e) {
			Log.w("failed: ", e.getMessage());
		}
		return rate;
	}

	public static String getGpuUsage(Activity activity)
	{
		// "-1" is returned when the file cannot be opened or read. Otherwise the first line is
		// passed on unparsed, which is null if the file is empty.
		String gpuUsage = "-1";
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(GPU_BUSY_PERCENTAGE)))) {
			gpuUsage = reader.readLine();
		} catch (IOException e) {
			Log.w("failed: ", e.getMessage());
		}
		return gpuUsage;
	}
}
