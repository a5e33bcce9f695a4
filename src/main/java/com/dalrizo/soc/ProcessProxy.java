package com.dalrizo.soc;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ProcessProxy {

    private static final String TAG = "ProcessProxy";
    private static final boolean DEBUG = false;
    private static final int READ_SIZE = 1024;

    // Field format flags passed to android.os.Process proc readers.
    public static final int PROC_SPACE_TERM = 0x20;      // field terminated by a space
    public static final int PROC_OUT_LONG = 0x2000;      // output is a long instead of a string
    public static final int PROC_CHAR = 0x0800;          // single character
    public static final int PROC_NEWLINE_TERM = 0x0a;    // field terminated by a newline
    public static final int PROC_COMBINE = 0x100;
    public static final int PROC_PARENS = 0x200;         // field enclosed in parentheses

    /**
     * Format used with {@link #ReadProc} for the cpu line of /proc/stat.
     */
    public static final int[] SYSTEM_CPU_FORMAT = new int[] {
            PROC_SPACE_TERM | PROC_COMBINE,
            PROC_SPACE_TERM | PROC_OUT_LONG, // 1: user time
            PROC_SPACE_TERM | PROC_OUT_LONG, // 2: nice time
            PROC_SPACE_TERM | PROC_OUT_LONG, // 3: sys time
            PROC_SPACE_TERM | PROC_OUT_LONG, // 4: idle time
            PROC_SPACE_TERM | PROC_OUT_LONG, // 5: iowait time
            PROC_SPACE_TERM | PROC_OUT_LONG, // 6: hardware irq time
            PROC_SPACE_TERM | PROC_OUT_LONG  // 7: software irq time
    };

    /**
     * Format used with {@link #ReadProc} for /proc/[pid]/stat.
     */
    public static final int[] PROCESS_STATE_STATS_FORMAT = new int[] {
            PROC_SPACE_TERM,
            PROC_PARENS | PROC_SPACE_TERM, // 1: process name
            PROC_SPACE_TERM,               // 2: process state
            PROC_SPACE_TERM,               // 3: ppid
            PROC_SPACE_TERM,               // 4: pgid
            PROC_SPACE_TERM,               // 5: session id
            PROC_SPACE_TERM,               // 6: tty_nr
            PROC_SPACE_TERM,               // 7: tpgid
            PROC_SPACE_TERM,               // 8: flags
            PROC_SPACE_TERM,               // 9: minor faults
            PROC_SPACE_TERM,               // 10: cminor faults
            PROC_SPACE_TERM,               // 11: major faults
            PROC_SPACE_TERM,               // 12: cmajor faults
            PROC_SPACE_TERM | PROC_OUT_LONG, // 13: utime
            PROC_SPACE_TERM | PROC_OUT_LONG, // 14: stime
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM | PROC_OUT_LONG
    };

    private static Method readProcFile;
    private static Method parseProcLine;
    public static long[] MaxCpuFreq;
    private static Method readProcLines;
    public static int  CpuCores  = -1;

    public static boolean ReadProc(String file, int[] format,
            String[] outStrings, long[] outLongs, float[] outFloats) {

        if (readProcFile == null) {
            try {
                readProcFile = android.os.Process.class.getMethod("readProcFile", String.class, int[].class,
                        String[].class, long[].class, float[].class);
                readProcFile.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "missing readProcFile method " + e.toString());
            }
        }
        if (readProcFile == null)
            return false;
        boolean result = false;
        try {
            result = (boolean) readProcFile.invoke(null, file, format, outStrings, outLongs, outFloats);
        } catch (InvocationTargetException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    public static boolean ParseProcLine(byte[] buffer, int startIndex, int endIndex, int[] format,
            String[] outStrings, long[] outLongs, float[] outFloats) {
        if (parseProcLine == null) {
            try {
                parseProcLine = android.os.Process.class.getMethod("parseProcLine", byte[].class, int.class, int.class, int[].class,
                        String[].class, long[].class, float[].class);
                parseProcLine.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "missing parseProcLine method " + e.toString());
            }
        }
        if (parseProcLine == null)
            return false;
        boolean result = false;
        try {
            result = (boolean) parseProcLine.invoke(null, buffer, startIndex, endIndex, format, outStrings, outLongs, outFloats);
        } catch (InvocationTargetException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    public static boolean ReadProcLines(String fileName, String[] requestedKeys, long[] outputValues) {
        if (readProcLines == null) {
            try {
                readProcLines = android.os.Process.class.getMethod("readProcLines", String.class,
                                                        String[].class, long[].class);
                readProcLines.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "missing ReadProcLines method " + e.toString());
            }
        }
        if (readProcLines == null)
            return false;
        try {
            readProcLines.invoke(null, fileName, requestedKeys, outputValues);
            return true;// readProcLines itself returns nothing
        } catch (InvocationTargetException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    public static long[] ReadProcPidStat(int pid,int[] format) {
        long[] outLongs = new long[format.length];
        if(ReadProc("/proc/" + pid + "/stat",format, null, outLongs, null)) {
            return outLongs;
        }
        return null;
    }

    public static long ReadScalingCurFreq(int cpu) {
        long freq = 0;
        String cpuInfoPath = String.format("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq", cpu);
        try (BufferedReader br = new BufferedReader(new java.io.FileReader(new File(cpuInfoPath)))) {
            freq = Long.parseLong(br.readLine());
        }
        catch (Exception exp) {
            Log.w("failed: ", exp.getMessage());
        }
        return freq;
    }

    public static long[] ReadScalingMaxFreq() {
        if (MaxCpuFreq == null) {
            MaxCpuFreq = new long[getNumberOfCores()];
        }
        for (int i = 0; i < MaxCpuFreq.length; i++) {
            long freq = 0;
            String cpuInfoPath = String.format("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_max_freq", i);
            try (BufferedReader br = new BufferedReader(new java.io.FileReader(new File(cpuInfoPath)))) {
                freq = Long.parseLong(br.readLine());
            }
            catch (Exception exp) {
                Log.w("failed: ", exp.getMessage());
            }
            MaxCpuFreq[i] = freq;
        }
        return MaxCpuFreq;
    }

        public static long ReadScalingMaxFreq(int cpu) {
        long freq = -1;
        String cpuInfoPath = String.format("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_max_freq", cpu);
        try (BufferedReader br = new BufferedReader(new java.io.FileReader(new File(cpuInfoPath)))) {
            freq = Long.parseLong(br.readLine());
        }
        catch (Exception exp) {
            Log.w("failed: ", exp.getMessage());
        }
        return freq;
    }

        public static long ReadMaxFreq(int cpu) {
            long freq = 0;
            String cpuInfoPath = String.format("/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq", cpu);
            try (BufferedReader br = new BufferedReader(new java.io.FileReader(new File(cpuInfoPath)))) {
                freq = Long.parseLong(br.readLine());
            }
            catch (Exception exp) {
                Log.w("failed: ", exp.getMessage());
            }
            return freq;
        }

    public static long[] ReadProctat(int[] format) {
        long[] outLongs = new long[format.length];
        if(ReadProc("/proc/stat",format, null, outLongs, null)) {
            return outLongs;
        }
        return null;
    }

    public static double GetTopCpuUsage(int pid) {
        String pidString = Integer.toString(pid);
        Process process = null;
        double usage = -1.0;
        try {
            process = Runtime.getRuntime().exec("top -n 1");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                // The CPU column's place after PID, from the header; toybox marks its sort column,
                // as in "S[%CPU]".
                int cpuColumn = -1;
                while ((line = reader.readLine()) != null) {
                    List<String> header = Arrays.asList(line.trim().split("[\\s\\[\\]]+"));
                    int pidAt = header.indexOf("PID");
                    for (int i = pidAt + 1; pidAt >= 0 && i < header.size(); i++) {
                        if (header.get(i).contains("CPU")) {
                            cpuColumn = i - pidAt;
                            break;
                        }
                    }
                    String[] parts = line.trim().split("\\s+");
                    if (parts[0].equals(pidString)) {
                        if (cpuColumn > 0 && parts.length > cpuColumn) {
                            try {
                                usage = Double.parseDouble(parts[cpuColumn].replace("%", ""));
                                break;
                            } catch (NumberFormatException e) {
                                Log.w("CPU", "Parse failed: " + e.getMessage());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("CPU", "Failed: " + e.getMessage());
                usage = -1.0;
            }
        } catch (IOException e) {
            Log.e("CPU", "Exec failed", e);
            usage = -1.0;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return usage;
    }

        public static String GetProcPidUsage(int pid) {
            long[] times = ReadProcPidStat(pid, PROCESS_STATE_STATS_FORMAT);
            if (times == null || times.length == 0) {
                return "GetProcPidUsage:None";
            }
            long utime = times[0];
            long stime = times[1];
            double topUsage = GetTopCpuUsage(pid);
            return "From /proc/" + pid + "/stat: utime:" + utime + " stime: " + stime +" usage(top) " + topUsage;
        }

    public static int getNumberOfCores() {
        if(CpuCores > 0)
            return CpuCores;
        CpuCores = Runtime.getRuntime().availableProcessors();
        return CpuCores;
    }

    private static int getNumCoresOldPhones(){
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //check if filename is "cpu", followed by one or more digits
                if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            return 1; //Default to return 1 core
        }
    }

    public static String readNullSeparatedFile(String filename) {
        String buffer = readSingleLineProcFile(filename);
        if (buffer == null) {
            return null;
        }
        int endIndex = buffer.indexOf("\u0000\u0000");
        if (endIndex != -1) {
            buffer = buffer.substring(0, endIndex);
        }
        return buffer.replace("\u0000", " ");
    }

    public static final int getUidForPid(int pid) {
        String[] procStatusLabels = { "Uid:" };
        long[] procStatusValues = new long[] { -1 };
        ReadProcLines("/proc/" + pid + "/status", procStatusLabels,
                procStatusValues);
        return (int) procStatusValues[0];
    }

    public static String readSingleLineProcFile(String filename) {
        return readTerminatedProcFile(filename, (byte) '\n');
    }

    public static String readTerminatedProcFile(String filename, byte terminator) {
        final StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        try{
            return readTerminatedProcFileInternal(filename, terminator);
        }finally{
            StrictMode.setThreadPolicy(savedPolicy);
        }

    }

    /**
     * Read the file up to the first terminator byte, return null if meet IOException.
     *
     * @param filename the file name to access
     * @param terminator the byte that ends the content
     * @return the String content of the file
     */
    private static String readTerminatedProcFileInternal(String filename, byte terminator) {
        try (FileInputStream is = new FileInputStream(filename)) {
            byte[] buffer = new byte[READ_SIZE];

            ByteArrayOutputStream out = null;

            while (true) {
                int count = is.read(buffer);
                if (count <= 0) {
                    // End of file.
                    break;
                }

                // find the index of terminator in this chunk
                int indexOfTerminator = -1;
                for (int i = 0; i < count; ++i) {
                    if (buffer[i] == terminator) {
                        indexOfTerminator = i;
                        break;
                    }
                }
                boolean found = (indexOfTerminator != -1);
                // terminator found in the first chunk
                if (found && (out == null)) {
                    return new String(buffer, 0, indexOfTerminator);
                }

                // Read more
                if (out == null) {
                    out = new ByteArrayOutputStream(READ_SIZE);
                }

                // write data to out
                int end = found ? indexOfTerminator : count;
                out.write(buffer, 0, end);

                if (found) {
                    break;
                }
            }
            return out == null ? "" : out.toString();
        } catch (IOException e) {
            // Ignore and just return null
        }
        return null;
    }

}
