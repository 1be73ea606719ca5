/*
 * Samples the device's temperatures and CPU clock speeds on a background thread and reports them
 * as pipe-separated strings to a named game object, through a UnitySendMessage method found by
 * reflection. Init parses a JSON settings string into static fields. Start copies those settings
 * into a ThermalTask and runs it on a new single-thread executor. Stop clears the shared isRunning
 * flag and interrupts that thread. Calls go Init, then Start, then Stop; Start does nothing before
 * a successful Init or while a task runs. The worker rereads only the static isRunning flag and
 * the sandbox logging switch, while every other setting is fixed when Start builds the task.
 */
package com.weltara.sdk.gsdk.valneria;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.bytedance.ttgame.valneria.TemperatureAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SDKValneriaThermal {
    private static final String TAG = "SDKValneriaThermal";
    /**
     * Gates all diagnostic logging; the task's helper methods read this static field directly,
     * while run's own log uses the task's copy.
     */
    private static boolean sandbox = false;
    private static String gameObject;
    /**
     * Seconds slept between samples, and also the step added to the under-threshold and cooldown
     * counters in run.
     */
    private static int updateDuration = 1;
    /**
     * Battery temperature thresholds, in the same degrees as GetBatteryTemp's result, that map a
     * reading to levels 1 to 4 when statData is not 1.
     */
    private static Double lightTemp = 0.0;
    private static Double moderateTemp = 0.0;
    private static Double severeTemp = 0.0;
    private static Double criticalTemp = 0.0;
    /**
     * A value of 1 selects raw reporting on every sample; any other value reports only changes in
     * the temperature level.
     */
    private static int statData = 1;
    private static boolean isInited = false;
    /**
     * Shared with the worker thread: run loops while this stays true, so Stop ends the loop by
     * clearing it.
     */
    private static boolean isRunning = false;
    private static ExecutorService executor = null;
    private static Activity mActivity = null;

    /**
     * Accepts settings only when both arguments are present. A JSON parse failure is printed and
     * leaves isInited unchanged.
     */
    public static void Init(Activity activity, String parameters) {
        if (activity != null && !TextUtils.isEmpty(parameters)) {
            // The guard blocks only a second Init while a task runs; after Stop, the settings may
            // be replaced.
            if (!isInited || !isRunning) {
                try {
                    mActivity = activity;
                    JSONObject json = new JSONObject(parameters);

                    // Missing keys take the org.json defaults: false, an empty string, 0 for ints
                    // and NaN for doubles. A NaN threshold never compares greater in run, so that
                    // level is never chosen.
                    sandbox = json.optBoolean("sandbox");
                    gameObject = json.optString("gameObject");
                    updateDuration = json.optInt("updateDuration");
                    lightTemp = json.optDouble("lightTemp");
                    moderateTemp = json.optDouble("moderateTemp");
                    severeTemp = json.optDouble("severeTemp");
                    criticalTemp = json.optDouble("criticalTemp");
                    statData = json.optInt("statData");
                    if (sandbox) {
                        Log.d(TAG, "Init, parameters: " + parameters);
                    }
                    // isRunning is set to true by Start when the task is submitted, and not here.
                    isRunning = false;
                    isInited = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                if (sandbox) {
                    Log.d(TAG, "Init, isInited : " + isInited + ", isRunning : " + isRunning);
                }
            }
        }
    }

    /**
     * Hands the task a copy of the current settings, so later changes to the statics reach a
     * running task only through isRunning and sandbox.
     */
    public static void Start() {
        if (sandbox) {
            Log.d(TAG, "Start,");
        }
        if (!isInited || isRunning) {
            if (sandbox) {
                Log.d(TAG, "Start, isInited : " + isInited +
                            ", isRunning : " + isRunning);
            }
        } else {
            try {
                // Each Start creates a new executor, because Stop shuts the previous one down and
                // it cannot be reused.
                executor = Executors.newSingleThreadExecutor();
                // Set before submitting so the worker's first loop check sees true; setting it
                // afterwards could let the task exit at once.
                isRunning = true;
                executor.submit(new ThermalTask(
                    mActivity,
                    sandbox,
                    updateDuration,
                    lightTemp,
                    moderateTemp,
                    severeTemp,
                    criticalTemp,
                    statData,
                    gameObject
                ));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless a task is running; otherwise ends the worker loop and releases the
     * executor.
     */
    public static void Stop() {
        if (sandbox) {
            Log.d(TAG, "Stop,");
        }
        if (!isInited || !isRunning) {
            if (sandbox) {
                Log.d(TAG, "Stop, isInited : " + isInited +
                            ", isRunning : " + isRunning);
            }
        } else {
            try {
                // Cleared first so the loop ends at its next check even if the interrupt arrives
                // outside the sleep.
                isRunning = false;
                executor.shutdown();
                // Only logs; nothing here waits for the executor to finish.
                if (!executor.isTerminated()) {
                    if (sandbox) {
                        Log.d(TAG, "Stop, cancel non-finished tasks");
                    }
                }
                // shutdownNow interrupts the worker, which cuts short TimeUnit.SECONDS.sleep with
                // an InterruptedException, so the task stops without waiting out updateDuration;
                // run's finally block then stops the agent.
                executor.shutdownNow();
                if (sandbox) {
                    Log.d(TAG, "Stop, shutdown finished");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runnable holding a snapshot of the settings plus its own counters. One instance serves one
     * Start to Stop cycle, and its mutable fields are changed only by run and the helpers it
     * calls.
     */
    static class ThermalTask implements Runnable {
        public ThermalTask(
            Activity activity,
            boolean sandbox,
            int updateDuration,
            Double lightTemp,
            Double moderateTemp,
            Double severeTemp,
            Double criticalTemp,
            int statData,
            String gameObject
        ) {
            _activity = activity;
            _sandbox = sandbox;
            _updateDuration = updateDuration;
            _lightTemp = lightTemp;
            _moderateTemp = moderateTemp;
            _severeTemp = severeTemp;
            _criticalTemp = criticalTemp;
            _statData = statData;
            _gameObject = gameObject;
        }

        final Activity _activity;
        TemperatureAgent tempAgent = null;
        final boolean _sandbox;
        final int _updateDuration;
        final Double _lightTemp;
        final Double _moderateTemp;
        final Double _severeTemp;
        final Double _criticalTemp;
        final int _statData;
        final String _gameObject;
        /**
         * Built once and reused for every battery read; both run and GetBatteryTemp create it
         * lazily if it is still null.
         */
        private IntentFilter mBatteryChangedIntentFilter = null;

        /**
         * Starts at -1, which matches no level, so the first valid reading in threshold mode is
         * always sent.
         */
        private int _lastStatus = -1;
        private int _cpuCoreNum = 0;
        /**
         * Highest current core frequency seen so far, in the kHz units of the cpufreq sysfs files;
         * _freqThreshold is derived from it.
         */
        private long _cpuMaxFreq = 0L;
        private long _freqThreshold = 0L;
        /**
         * Cooldown counter: after a reading at or above the threshold, under-threshold counting
         * pauses until this climbs from updateDuration to at least 5.
         */
        private int _timeNextCheck = 0;
        /**
         * Accumulated under-threshold time, in seconds, that triggers status 6.
         */
        private int _timeThreshold = 60;
        private int _timeUnderThreshold = 0;

        /**
         * Reads the sticky battery broadcast; passing a null receiver makes registerReceiver
         * return the last ACTION_BATTERY_CHANGED intent without registering anything.
         */
        public Double GetBatteryTemp() {
            Double temperature = 0.0;
            try {
                if (mBatteryChangedIntentFilter == null) {
                    mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                }
                Intent intent = _activity.registerReceiver(null, mBatteryChangedIntentFilter);
                int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                // EXTRA_TEMPERATURE is in tenths of a degree, so 352 becomes 35.2. Any failure,
                // including a null intent, yields 0.0, which run treats as no reading.
                temperature = temp / 10.0;
            } catch (Throwable e) {
                if (SDKValneriaThermal.sandbox) {
                    Log.d(TAG, "GetBatteryTemp, Exception: " + e.toString());
                }
            }
            return temperature;
        }

        /**
         * Counts the cpuN entries in the sysfs cpu directory. If the listing fails, listFiles
         * returns null, and the caught NullPointerException leaves the default of 1.
         */
        public int getNumberOfCPUCores() {
            int num = 1;
            // accepts only entries named "cpu" followed by digits
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    String path = pathname.getName();
                    if (path.startsWith("cpu")) {
                        // The digit check starts after the prefix, so cpu7 passes while cpufreq
                        // and cpuidle fail at their fourth character.
                        for (int i = 3; i < path.length(); i++) {
                            if(path.charAt(i) < '0' || path.charAt(i) > '9') {
                                return false;
                            }
                        }
                        return true;
                    }
                    return false;
                }
            }
            try {
                File dir = new File("/sys/devices/system/cpu/");
                File[] files = dir.listFiles(new CpuFilter());
                num = files.length;
            } catch (final SecurityException se) {
                if (SDKValneriaThermal.sandbox) {
                    Log.d(TAG, "getNumberOfCPUCores, SecurityException: " + se.toString());
                }
            } catch (final NullPointerException npe) {
                if (SDKValneriaThermal.sandbox) {
                    Log.d(TAG, "getNumberOfCPUCores, NullPointerException: " + npe.toString());
                }
            } catch (final Throwable te) {
                if (SDKValneriaThermal.sandbox) {
                    Log.d(TAG, "getNumberOfCPUCores, Throwable: " + te.toString());
                }
            }

            return num;
        }

        /**
         * Returns the highest per-core reading from cpu0 up to _cpuCoreNum - 1, with a floor of
         * 1000000, so the threshold base stays nonzero even when every read fails. Passing false
         * reads scaling_cur_freq; true reads cpuinfo_max_freq.
         */
        public long GetCpusMaxFreq(boolean avg) {
            long freq = 1000000;
            long t_f = 0;
            int t_i = 0;
            for (t_i = 0; t_i < _cpuCoreNum; t_i++) {
                String filePath = "/sys/devices/system/cpu/cpu";
                filePath = filePath + t_i;
                filePath = filePath + "/cpufreq/";
                if (avg) {
                    filePath += "cpuinfo_max_freq";
                } else {
                    filePath += "scaling_cur_freq";
                }

                File file = new File(filePath);
                // Stops at the first core without the file, so cores after a gap are not read.
                if (!file.exists()) {
                    break;
                }

                FileReader fileReader = null;
                BufferedReader br = null;
                try {
                    String str;

                    fileReader = new FileReader(filePath);
                    br = new BufferedReader(fileReader);
                    str = br.readLine();

                    // An empty or non-numeric line throws NumberFormatException, and a missing
                    // line a NullPointerException; both are caught, so that core is skipped.
                    t_f = Long.parseLong(str.trim());
                    if (t_f > freq) {
                        freq = t_f;
                    }
                } catch (FileNotFoundException e) {
                    if (SDKValneriaThermal.sandbox) {
                        Log.d(TAG, "GetCpusMaxFreq, FileNotFoundException: " + e.toString());
                    }
                } catch (IOException e) {
                    if (SDKValneriaThermal.sandbox) {
                        Log.d(TAG, "GetCpusMaxFreq, IOException: " + e.toString());
                    }
                } catch (Throwable e) {
                    if (SDKValneriaThermal.sandbox) {
                        Log.d(TAG, "GetCpusMaxFreq, Throwable: " + e.toString());
                    }
                } finally {
                    // Both readers are closed quietly so a close failure cannot hide the result or
                    // stop the loop.
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Throwable e) {
                        }
                    }
                    if (fileReader != null) {
                        try {
                            fileReader.close();
                        } catch (Throwable e) {
                        }
                    }
                }
            }
            return freq;
        }

        /**
         * Averages the same per-core files by summing them and dividing by _cpuCoreNum with
         * integer division; for example, four cores reading 1800000, 1800000, 2400000 and 2400000
         * give 8400000 / 4 = 2100000.
         */
        public long GetCpusAverageFreq(boolean avg) {
            long freq = 0;
            long t_f = 0;
            int t_i = 0;
            for (t_i = 0; t_i < _cpuCoreNum; t_i++) {
                String filePath = "/sys/devices/system/cpu/cpu";
                filePath = filePath + t_i;
                filePath = filePath + "/cpufreq/";
                if (avg) {
                    filePath += "cpuinfo_max_freq";
                } else {
                    filePath += "scaling_cur_freq";
                }

                File file = new File(filePath);
                if (!file.exists()) {
                    break;
                }

                FileReader fileReader = null;
                BufferedReader br = null;
                try {
                    String str;

                    fileReader = new FileReader(filePath);
                    br = new BufferedReader(fileReader);
                    str = br.readLine();

                    t_f = Long.parseLong(str.trim());
                    freq += t_f;
                } catch (FileNotFoundException e) {
                    if (SDKValneriaThermal.sandbox) {
                        Log.d(TAG, "GetCpusAverageFreq, FileNotFoundException: " + e.toString());
                    }
                } catch (IOException e) {
                    if (SDKValneriaThermal.sandbox) {
                        Log.d(TAG, "GetCpusAverageFreq, IOException: " + e.toString());
                    }
                } catch (Throwable e) {
                    if (SDKValneriaThermal.sandbox) {
                        Log.d(TAG, "GetCpusAverageFreq, Throwable: " + e.toString());
                    }
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Throwable e) {
                        }
                    }
                    if (fileReader != null) {
                        try {
                            fileReader.close();
                        } catch (Throwable e) {
                        }
                    }
                }
            }
            // Prevents division by zero when no cores were counted.
            if (_cpuCoreNum > 0) {
                freq /= _cpuCoreNum;
            } else {
                freq = 0;
            }
            return freq;
        }

        /**
         * Builds a comma-separated list of each core's scaling_cur_freq, such as
         * 1804800,1804800,2419200 for three cores; a core whose read fails adds no value.
         */
        public String GetCpusCurFreq() {
            String freq = "";
            long t_f = 0;
            for (int t_i = 0; t_i < _cpuCoreNum; t_i++) {
                String filePath = "/sys/devices/system/cpu/cpu" + t_i +
                                    "/cpufreq/scaling_cur_freq";
                File file = new File(filePath);
                if (!file.exists()) {
                    break;
                }

                FileReader fileReader = null;
                BufferedReader br = null;
                try {
                    String str;

                    fileReader = new FileReader(filePath);
                    br = new BufferedReader(fileReader);
                    str = br.readLine();

                    t_f = Long.parseLong(str.trim());
                    if (t_i == 0) {
                        freq = String.valueOf(t_f);
                    } else {
                        freq += ("," + String.valueOf(t_f));
                    }
                } catch (FileNotFoundException e) {
                    if (SDKValneriaThermal.sandbox) {
                        Log.d(TAG, "GetCpusCurFreq, FileNotFoundException: " + e.toString());
                    }
                } catch (IOException e) {
                    if (SDKValneriaThermal.sandbox) {
                        Log.d(TAG, "GetCpusCurFreq, IOException: " + e.toString());
                    }
                } catch (Throwable e) {
                    if (SDKValneriaThermal.sandbox) {
                        Log.d(TAG, "GetCpusCurFreq, Throwable: " + e.toString());
                    }
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Throwable e) {
                        }
                    }
                    if (fileReader != null) {
                        try {
                            fileReader.close();
                        } catch (Throwable e) {
                        }
                    }
                }
            }
            return freq;
        }

        /**
         * Sets up the agent and a frequency baseline. Each pass then sleeps, updates the
         * low-frequency detector, samples temperatures and reports them. Only InterruptedException
         * is caught, but the finally block stops the agent however the loop ends.
         */
        @Override
        public void run() {
            Double batteryTemp;
            Double cpuTemp;
            Double gpuTemp;
            int nTempStatus = 0;

            try {
                if (_activity == null) {
                    return;
                }
                tempAgent = new TemperatureAgent();
                tempAgent.onStart();

                // prepare intent filter
                if (mBatteryChangedIntentFilter == null) {
                    mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                }

                // The core count is fixed for the task's lifetime, and every frequency helper
                // loops over this many cores.
                _cpuCoreNum = getNumberOfCPUCores();
                _cpuMaxFreq = GetCpusMaxFreq(false);
                // The starting threshold is 80% of the first reading; for example, 2000000 gives
                // 1600000.
                _freqThreshold = (long)(_cpuMaxFreq * 0.8);
                _timeThreshold = 60;
                _timeUnderThreshold = 0;
                _timeNextCheck = 0;

                while (isRunning) {
                    TimeUnit.SECONDS.sleep(_updateDuration);
                    long curMaxFreq = GetCpusMaxFreq(false);
                    // A new peak raises the threshold to 90% of that peak, so 2400000 gives
                    // 2160000; the threshold never drops.
                    if (curMaxFreq > _cpuMaxFreq) {
                        _cpuMaxFreq = curMaxFreq;
                        _freqThreshold = (long)(_cpuMaxFreq * 0.9);
                    }
                    int nCpuStatus_ = 0;
                    // With updateDuration 1 and every reading below the threshold,
                    // _timeUnderThreshold reaches 60 after 60 passes. The 61st pass then reports
                    // status 6 and resets both counters, and status 6 lasts only that pass.
                    if (_timeNextCheck <= 0) {
                        if (_timeUnderThreshold >= _timeThreshold) {
                            _timeUnderThreshold = 0;
                            _timeNextCheck = 0;
                            nCpuStatus_ = 6;
                        } else {
                            if (curMaxFreq < _freqThreshold) {
                                _timeUnderThreshold += _updateDuration;
                            } else {
                                // A reading at or above the threshold starts a cooldown: with
                                // updateDuration 1 the counter goes 1, 2, 3, 4, 5 and then resets
                                // on the next pass, so five passes are ignored before counting
                                // resumes.
                                _timeUnderThreshold = 0;
                                _timeNextCheck = _updateDuration;
                            }
                        }
                    } else if (_timeNextCheck >= 5) {
                        _timeNextCheck = 0;
                        _timeUnderThreshold = 0;
                    } else {
                        _timeNextCheck += _updateDuration;
                    }
                    batteryTemp = 0.0;
                    cpuTemp = 0.0;
                    gpuTemp = 0.0;
                    // Agent values are preferred. When the agent returns null, only the battery
                    // value is refilled from the broadcast, and cpu and gpu stay 0.0.
                    ArrayMap<String, Double> tempData = tempAgent.sampleData(1);
                    if (tempData != null) {
                        batteryTemp = tempData.get("battery");
                        cpuTemp = tempData.get("cpu");
                        gpuTemp = tempData.get("gpu");
                    } else {
                        batteryTemp = GetBatteryTemp();
                    }
                    // A non-positive agent battery value falls back to the broadcast. If that is
                    // still non-positive, the pass is skipped without any callback.
                    if (batteryTemp <= 0) {
                        batteryTemp = GetBatteryTemp();
                    }
                    if (batteryTemp <= 0) {
                        continue;
                    }

                    // callback
                    if (_statData == 1) {
                        // Raw mode sends status|battery|cpu|gpu|frequency on every valid pass,
                        // such as 0|35.2|48.0|41.0|2419200, where status is either 6 or 0.
                        String cbData = String.valueOf(nCpuStatus_) + "|" + batteryTemp;
                        cbData = cbData + "|" + cpuTemp;
                        cbData = cbData + "|" + gpuTemp;
                        cbData = cbData + "|" + curMaxFreq;
                        sendMessage(_gameObject, "OnThermalCallback", cbData);
                    } else {
                        // Levels are tested from the highest down with strict comparisons, so with
                        // thresholds 38, 40, 42 and 45, a reading of 41.5 gives level 2 and
                        // exactly 40.0 gives level 1.
                        if (batteryTemp > _criticalTemp) {
                            nTempStatus = 4;
                        } else if (batteryTemp > _severeTemp) {
                            nTempStatus = 3;
                        } else if (batteryTemp > _moderateTemp) {
                            nTempStatus = 2;
                        } else if (batteryTemp > _lightTemp) {
                            nTempStatus = 1;
                        } else {
                            nTempStatus = 0;
                        }

                        // A message is sent only when the level changes, and the frequency field
                        // is always 0 in this mode.
                        if (nTempStatus != _lastStatus) {
                            String cbData = String.valueOf(nTempStatus) + "|" + batteryTemp;
                            cbData = cbData + "|" + cpuTemp;
                            cbData = cbData + "|" + gpuTemp;
                            cbData += "|0";
                            sendMessage(_gameObject, "OnThermalCallback", cbData);
                            _lastStatus = nTempStatus;
                        }
                    }
                }

            } catch (InterruptedException e) {
                // This is the normal exit after Stop, because shutdownNow interrupts the sleep.
                if (_sandbox) {
                    Log.d(TAG, "run, Exception : " + e.toString());
                }
            } finally {
                if (tempAgent != null) {
                    tempAgent.onStop(0L);
                }
            }
        }

        /**
         * Looks up UnitySendMessage by reflection on each call, so the player class only has to
         * exist at run time. An empty target, an empty method or a null message returns early, and
         * lookup or invoke failures are logged only in sandbox mode.
         */
        private void sendMessage(String gameObject, String method, String msg) {
            if (_sandbox) {
                Log.d(TAG, "sendMessage, gameObject:" + gameObject +
                            ", method:" + method +
                            ", msg:" + msg);
            }
            if (TextUtils.isEmpty(gameObject) || TextUtils.isEmpty(method) || msg == null) {
                return;
            }
            try {
                Class player = Class.forName("com.unity3d.player.UnityPlayer");
                Method sendMsg = player.getDeclaredMethod("UnitySendMessage", String.class,
                        String.class, String.class);
                // The Class object is passed as the receiver, which Method.invoke ignores when the
                // target method is static.
                sendMsg.invoke(player, gameObject, method, msg);
            } catch (Throwable e) {
                if (_sandbox) {
                    Log.e(TAG, "sendMessage, Throwable: " + e.toString());
                }
            }
        }
    }
}
