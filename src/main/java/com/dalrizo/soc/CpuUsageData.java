package com.dalrizo.soc;

/**
 * A snapshot of CPU time, in clock ticks, from /proc: the whole system's, each core's, and one
 * process's. Two snapshots give the usage between them.
 */
public class CpuUsageData
{
	private long totalTime = 0;
	private long processTime = 0;
	private long[] coreTotalTime = new long[0];
	private long[] coreIdleTime = new long[0];

	/**
	 * Reads /proc/stat and /proc/[pid]/stat. A file that cannot be read leaves its figures at 0.
	 */
	public void BuildCpuData(int pid)
	{
		totalTime = 0;
		processTime = 0;
		coreTotalTime = new long[ProcessProxy.getNumberOfCores()];
		coreIdleTime = new long[coreTotalTime.length];

		String stat = ProcessProxy.readTerminatedProcFile("/proc/stat", (byte) 0);
		if (stat != null)
		{
			for (String line : stat.split("\n"))
			{
				if (!line.startsWith("cpu"))
				{
					continue;
				}
				String[] fields = line.trim().split("\\s+");
				long total = 0;
				// user nice system idle iowait irq softirq steal; guest time is already in user.
				for (int i = 1; i < fields.length && i <= 8; i++)
				{
					total += Long.parseLong(fields[i]);
				}
				long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
				if (fields[0].equals("cpu"))
				{
					totalTime = total;
				}
				else
				{
					int core = Integer.parseInt(fields[0].substring(3));
					if (core < coreTotalTime.length)
					{
						coreTotalTime[core] = total;
						coreIdleTime[core] = idle;
					}
				}
			}
		}

		String pidStat = ProcessProxy.readSingleLineProcFile("/proc/" + pid + "/stat");
		if (pidStat != null && pidStat.lastIndexOf(')') > 0)
		{
			// The name in parentheses may hold spaces; utime and stime are fields 14 and 15.
			String[] fields = pidStat.substring(pidStat.lastIndexOf(')') + 2).split(" ");
			processTime = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
		}
	}

	/**
	 * The process's share of all CPU time since the earlier snapshot, from 0 to 1.
	 */
	public float GetCpuUsageFrom(CpuUsageData earlier)
	{
		long total = totalTime - earlier.totalTime;
		if (total <= 0)
		{
			return 0.0f;
		}
		return Math.max(0.0f, Math.min(1.0f, (float) (processTime - earlier.processTime) / total));
	}

	/**
	 * Each core's busy share since the earlier snapshot, from 0 to 1.
	 */
	public float[] GetCpuCoresUsageFrom(CpuUsageData earlier)
	{
		float[] usage = new float[coreTotalTime.length];
		for (int i = 0; i < usage.length && i < earlier.coreTotalTime.length; i++)
		{
			long total = coreTotalTime[i] - earlier.coreTotalTime[i];
			long idle = coreIdleTime[i] - earlier.coreIdleTime[i];
			usage[i] = total <= 0 ? 0.0f : Math.max(0.0f, Math.min(1.0f, (float) (total - idle) / total));
		}
		return usage;
	}
}
