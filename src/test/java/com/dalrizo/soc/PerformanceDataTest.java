/*
 * Tests AndroidPerformanceData and ProcessProxy. The tests cover memory in megabytes from a
 * shadowed Debug.getMemoryInfo, the core count, and CPU usage over a busy interval. They also
 * cover the values returned when hardware nodes are missing and how the proc file readers stop at
 * their terminators.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.os.Debug;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.*;

/**
 * The DeviceMemory shadow replaces Debug.getMemoryInfo for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PerformanceDataTest.DeviceMemory.class)
public class PerformanceDataTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The device's memory figures: 200 MB of PSS, in kilobytes as Android gives them. */
    @Implements(Debug.class)
    public static class DeviceMemory {
        @Implementation
        protected static void getMemoryInfo(Debug.MemoryInfo info) {
            // 51200 + 102400 + 51200 = 204800 KB, which over 1024 is the 200 MB the first test
            // expects.
            info.dalvikPss = 51200;
            info.nativePss = 102400;
            info.otherPss = 51200;
        }
    }

    @Test
    public void memoryInMegabytesAndCoreCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals(200.0f, AndroidPerformanceData.getMemoryUsage(activity), 0.001f);
        assertEquals(Runtime.getRuntime().availableProcessors(), AndroidPerformanceData.GetNumberOfCores());
    }

    @Test
    public void cpuProfileGivesProcessAndCoreUsage() {
        // Setting Robolectric's pid to the JVM's own pid makes /proc/<pid>/stat describe this
        // process, so the busy loop below shows up in its CPU time.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        AndroidPerformanceData.BeginCpuUsageProfile();
        long end = System.currentTimeMillis() + 300;
        double sink = 0;
        // About 300 ms of busy work; sink goes into the assert message so the loop's result stays
        // in use.
        while (System.currentTimeMillis() < end) {
            sink += Math.sqrt(sink + 1);
        }
        float usage = AndroidPerformanceData.EndCpuUsageProfile();
        float[] cores = AndroidPerformanceData.EndCpuCoresUsageProfile();
        assertTrue("usage " + usage + " " + sink, usage > 0.0f && usage <= 1.0f);
        assertEquals(AndroidPerformanceData.GetNumberOfCores(), cores.length);
        float busiest = 0;
        for (float core : cores) {
            assertTrue(core >= 0.0f && core <= 1.0f);
            busiest = Math.max(busiest, core);
        }
        assertTrue(busiest > 0.0f);
    }

    @Test
    public void missingNodesGiveTheirMarks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals("-1", AndroidPerformanceData.getGpuUsage(activity));
        // With no GPU or big-core nodes readable, the expected marks are "-1" and a rate of 1.0;
        // an absent cpu 99 gives 0 for current and -1 for max frequency.
        assertEquals(1.0f, AndroidPerformanceData.getBIgCpuRate(activity), 0.0f);
        assertEquals(0, ProcessProxy.ReadScalingCurFreq(99));
        assertEquals(-1, ProcessProxy.ReadScalingMaxFreq(99));
    }

    @Test
    public void procFileReadersStopAtTheirTerminators() throws Exception {
        File lines = folder.newFile("lines");
        Files.write(lines.toPath(), "first line\nsecond\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("first line", ProcessProxy.readSingleLineProcFile(lines.getPath()));

        File cmdline = folder.newFile("cmdline");
        // Arguments are joined with spaces and reading stops at the empty argument, so the
        // trailing "junk" is dropped.
        Files.write(cmdline.toPath(), "app\0--flag\0\0junk".getBytes(StandardCharsets.UTF_8));
        assertEquals("app --flag", ProcessProxy.readNullSeparatedFile(cmdline.getPath()));

        // 300 times four characters makes a 1200-character line, checking that a long first line
        // is returned whole up to its newline.
        StringBuilder longLine = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            longLine.append("abcd");
        }
        File big = folder.newFile("big");
        Files.write(big.toPath(), (longLine + "\nrest").getBytes(StandardCharsets.UTF_8));
        assertEquals(longLine.toString(), ProcessProxy.readSingleLineProcFile(big.getPath()));

        // A missing file gives null rather than an exception.
        assertNull(ProcessProxy.readSingleLineProcFile(new File(folder.getRoot(), "missing").getPath()));
    }
}
