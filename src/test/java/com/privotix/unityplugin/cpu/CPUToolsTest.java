/*
 * Checks the CPU figures. CPURate is fed two hand-built SysStat snapshots and the app's CPU time
 * over the interval between them. It yields the app's percentage of the elapsed time, a busy
 * percentage for each core, and a sys figure that averages the cores. Further tests read the real
 * process's stat through a shadowed pid, measure a spinning thread with getCpuRateOPlus, and check
 * that CPUFreqCollector returns a summary once per start.
 */
package com.privotix.unityplugin.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privotix.unityplugin.AndroidUtile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** CPU load from two snapshots (SDK 26 and up: elapsed time against idle time), app CPU time, core frequencies. */
@RunWith(RobolectricTestRunner.class)
public class CPUToolsTest {

    /**
     * Builds a Stat that carries only its read time and idle time, leaving every other counter at
     * its default, so the rates depend on these two values alone.
     */
    private static Stat stat(long readDataTime, long idle) {
        Stat stat = new Stat();
        stat.readDataTime = readDataTime;
        stat.idletime = idle;
        return stat;
    }

    /**
     * The overall entry carries the snapshot's time with zero idle, and the cores given become the
     * per-core list, which may be empty.
     */
    private static SysStat snapshot(long time, Stat... cores) {
        SysStat snapshot = new SysStat();
        snapshot.setCpu(stat(time, 0));
        snapshot.setCpuNs(Arrays.asList(cores));
        return snapshot;
    }

    @Test
    public void aRateIsTheAppsShareOfTheElapsedTimeAndEachCoresBusyShareClamped() {
        // The elapsed time is 1600 - 1000 = 600 ms, so an app time of 30 gives 30 / 600 * 100 = 5
        // percent.
        CPURate rate = new CPURate(snapshot(1000, stat(1000, 400), stat(1000, 900)),
                snapshot(1600, stat(1600, 500), stat(1600, 1600)), 30);

        assertEquals(5f, rate.getApp(), 0.001f);
        // Core 0 was busy 500 of 600 ms; core 1's idle grew faster than time, which counts as 0.
        assertEquals(83.333f, rate.getCpus().get(0), 0.01f);
        assertEquals(0f, rate.getCpus().get(1), 0f);
        // The sys figure averages the two cores: (83.333 + 0) / 2 = 41.667.
        assertEquals(41.667f, rate.getSys(), 0.01f);
    }

    @Test
    public void noElapsedTimeOrMismatchedCoresGiveNoCoreRates() {
        // With both snapshots at 1000 no time has passed, so the app share is 0 rather than a
        // division by zero.
        CPURate still = new CPURate(snapshot(1000, stat(1000, 0)), snapshot(1000, stat(1000, 0)), 30);
        assertEquals(0f, still.getApp(), 0f);
        assertNull(still.getCpus());

        // The later snapshot has no cores and the earlier one has one, so no core rates are
        // produced. The app share still comes from the time, 100 / 1000 * 100 = 10 percent.
        CPURate mismatched = new CPURate(snapshot(1000, stat(1000, 0)), snapshot(2000), 100);
        assertEquals(10f, mismatched.getApp(), 0.001f);
        assertNull(mismatched.getCpus());
        assertEquals(0f, mismatched.getSys(), 0f);
    }

    @Test
    public void theAppsCpuTimeComesFromItsProcStat() {
        // Points the shadowed pid at the JVM's own process, so the per-process stat file that is
        // read actually exists on the host.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        assertTrue(CPUTools.getAppCpuTime() > 0);
        // A pid with no such process makes the reading fail, and the result is 0 instead of an
        // exception.
        ShadowProcess.setPid(Integer.MAX_VALUE);
        assertEquals(0, CPUTools.getAppCpuTime());
    }

    @Test
    public void aBusyThreadCountsAsAboutOneWholeCoreOfTheElapsedTime() throws Exception {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        AtomicBoolean spinning = new AtomicBoolean(true);
        // Spins, and moves the app's clock on as the wall clock goes.
        Thread busy = new Thread(() -> {
            long last = System.nanoTime();
            while (spinning.get()) {
                long now = System.nanoTime();
                // Advances the shadowed SystemClock in steps of at least 10 ms of real nanoTime,
                // so the elapsed time the tool measures keeps pace with the CPU time the thread
                // burns.
                if (now - last >= 10_000_000) {
                    ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                    last = now;
                }
            }
        });
        busy.start();
        try {
            // The app's ticks of 10 ms against the elapsed ms: one busy core is near 100.
            assertTrue(CPUTools.getCpuRateOPlus(600).getApp() > 40);
        } finally {
            spinning.set(false);
            busy.join();
        }
    }

    @Test
    public void theFrequencyCollectorSummarisesEachCoreWhenStopped() throws Exception {
        // Stopping when nothing has started gives null.
        assertNull(CPUFreqCollector.stop());
        CPUFreqCollector.start(10);
        Thread.sleep(100);
        Map<String, String> summary = CPUFreqCollector.stop();

        int cores = AndroidUtile.getNumberOfCPUCores();
        assertEquals(String.valueOf(cores), summary.get("cpunum"));
        // One cpunum entry, plus a minimum, a maximum and an average for each core.
        assertEquals(1 + 3 * cores, summary.size());
        for (int i = 0; i < cores; i++) {
            assertTrue(Double.parseDouble(summary.get("minFreq_cpu" + i)) <= Double.parseDouble(summary.get("maxFreq_cpu" + i)));
            assertTrue(summary.containsKey("avgFreq_cpu" + i));
        }
        // A second stop returns null: each start yields its summary only once.
        assertNull(CPUFreqCollector.stop());
    }
}
