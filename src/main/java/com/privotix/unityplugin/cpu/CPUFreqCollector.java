/*
 * Samples each CPU core's current frequency at a fixed rate on a single-thread scheduler, keeping
 * a per-core sum, maximum and minimum in data. start creates the shared instance lazily and
 * schedules sampling once. stop shuts the scheduler down, turns the totals into average, max and
 * min strings, and drops the instance. The next start therefore gets a new scheduler and empty
 * totals. The sampler and _stop both lock on data, so results are never read in the middle of an
 * update.
 */
package com.privotix.unityplugin.cpu;

import android.util.Log;

import com.privotix.unityplugin.AndroidUtile;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CPUFreqCollector {
    private static final String TAG = "CPUFreqCollector";
    private boolean debug = false;

    /**
     * This creates the instance if none exists. Because stop drops the instance, the flag has to
     * be set again after each stop.
     */
    public static void setDebug(boolean d) {
        getInstance().debug = d;
    }

    /**
     * If zero or fewer cores are reported, data stays null, the sampler does nothing, and stop
     * returns only cpunum.
     */
    private CPUFreqCollector() {
        this.coreCount = AndroidUtile.getNumberOfCPUCores();
        if (this.coreCount > 0) {
            this.data = new double[this.coreCount][3];
        }
    }

    private static CPUFreqCollector instance = null;
    private static CPUFreqCollector getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (CPUFreqCollector.class) {
            if (instance == null) {
                instance = new CPUFreqCollector();
            }
        }

        return instance;
    }

    private boolean running = false;
    private long mIntervalTimeMillis = 1000L;
    /**
     * For each core, [0] is the running sum of samples, [1] the maximum and [2] the minimum.
     */
    private double[][] data = null;
    private int dataSize = 0;
    private int coreCount = 0;

    private void _start(long intervalTimeMillis) {
        if (this.running) {
            if (this.debug) {
                Log.w(TAG, "start, already running");
            }

            return;
        }

        this.running = true;
        if (intervalTimeMillis > 0) {
            this.mIntervalTimeMillis = intervalTimeMillis;
        }

        try {
            // The initial delay is 0, so the first sample is taken at once and later ones follow
            // every mIntervalTimeMillis.
            this.scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (null == CPUFreqCollector.this.data) {
                        return;
                    }

                    try {
                        synchronized (CPUFreqCollector.this.data) {
                            double[] coreFreqData = AndroidUtile.GetCpusAllCoreCurFreq();
                            if (null == coreFreqData) {
                                return;
                            }

                            // dataSize counts sampling passes, not per-core readings, so a core
                            // absent from a shorter array is still divided by the full count.
                            ++dataSize;

                            int freqLen = coreFreqData.length;
                            // The loop is bounded by both the core count and the array length, so
                            // a reading of a different size cannot index past either.
                            for (int i = 0; i < coreCount && i < freqLen; ++i) {
                                double cur = coreFreqData[i];

                                double avg = CPUFreqCollector.this.data[i][0];
                                double max = CPUFreqCollector.this.data[i][1];
                                double min = CPUFreqCollector.this.data[i][2];

                                CPUFreqCollector.this.data[i][0] = avg + cur;
                                if (max < cur) {
                                    CPUFreqCollector.this.data[i][1] = cur;
                                }

                                // the first sample seeds the minimum
                                if (dataSize == 1 || min > cur) {
                                    CPUFreqCollector.this.data[i][2] = cur;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        if (CPUFreqCollector.this.debug) {
                            Log.e(TAG, "start, Exception: " + t.toString());
                        }
                    }
                }
            }, 0, this.mIntervalTimeMillis, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            if (this.debug) {
                Log.e(TAG, "start, Exception: " + t.toString());
            }
        }
    }

    private Map<String, String> _stop() {
        Map<String, String> map = new HashMap<>();

        if (this.scheduledExecutorService != null) {
            try {
                this.scheduledExecutorService.shutdown();
            } catch (Throwable t) {
                if (this.debug) {
                    Log.e(TAG, "stop, Throwable: " + t.toString());
                }
            }
        }

        try {
            if (null != this.data) {
                synchronized (this.data) {
                    for (int i = 0; i < coreCount; ++i) {
                        // Example: samples of 1200000, 1800000 and 1500000 give 1500000.0. With no
                        // samples, 0.0 / 0 stores "NaN", while max and min stay "0.0".
                        double avg = this.data[i][0] / dataSize;
                        map.put("avgFreq_cpu" + i, String.valueOf(Math.floor(avg)));
                        map.put("maxFreq_cpu" + i, String.valueOf(Math.floor(this.data[i][1])));
                        map.put("minFreq_cpu" + i, String.valueOf(Math.floor(this.data[i][2])));
                    }
                }
            }

            map.put("cpunum", String.valueOf(this.coreCount));
        } catch (Throwable t) {
            if (this.debug) {
                Log.e(TAG, "stop, Throwable: " + t.toString());
            }
        }

        this.running = false;
        return map;
    }

    /**
     * The scheduler is built with the instance. After _stop shuts it down it accepts no more
     * tasks, which is why stop also drops the instance.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    public static void start(long intervalTimeMillis) {
        getInstance()._start(intervalTimeMillis);
    }

    /**
     * Returns null if start was never called or the collector has already been stopped.
     */
    public static Map<String, String> stop() {
        Map<String, String> map = null;
        if (null != instance) {
            map = instance._stop();
            instance = null;
        }
        return map;
    }
}
