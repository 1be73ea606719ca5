/*
 * Measures CPU usage by reading system and process CPU time before and after a sleep, and hands
 * the difference to CPURate. getCpuRate reads tick counters from /proc/stat. getCpuRateOPlus reads
 * per-core idle time from cpuidle sysfs files and stamps each snapshot with elapsedRealtime, which
 * is what Stat uses as total time on SDK 26 and later. Both read process time from the process's
 * /proc stat line. Read errors are swallowed, which leaves zero or partial values.
 */
package com.privotix.unityplugin.cpu;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class CPUTools {
    private final static String TAG = "CPUTools";

    /**
     * Sleeps for spendTime ms, or 360 ms when spendTime is zero or negative. An interrupted sleep
     * just shortens the measured interval.
     */
    public static CPURate getCpuRate(long spendTime) {
        SysStat a = getSysCpuTime();
        float b = getAppCpuTime();

        long st = spendTime;
        if (st <= 0) {
            st = 360;
        }

        try {
            Thread.sleep(st);
        } catch (Exception ex) {
        }

        SysStat d = getSysCpuTime();
        float c = getAppCpuTime();
        return new CPURate(a, d, c - b);
    }

    /**
     * Uses the same sequence as getCpuRate, but with a 600 ms default and the sysfs snapshot.
     */
    public static CPURate getCpuRateOPlus(long spendTime) {
        SysStat a = getSysCpuTimeOPlus();
        float b = getAppCpuTime();

        long st = spendTime;
        if (st <= 0) {
            st = 600;
        }

        try {
            Thread.sleep(st);
        } catch (Exception ex) {
        }

        float c = getAppCpuTime();
        SysStat d = getSysCpuTimeOPlus();

        // The app's time is in clock ticks of 10 ms (USER_HZ 100), the elapsed time in ms.
        return new CPURate(a, d, (c - b) * 10);
    }

    /**
     * The first cpu line is the aggregate and goes to setCpu; each following cpuN line becomes a
     * per-core entry. Reading stops at the first line that does not start with cpu. If a field
     * fails to parse, it and every field after it stay 0. If reading fails before the loop ends,
     * cpuNs stays null and CPURate skips the per-core rates.
     */
    private static SysStat getSysCpuTime() {
        SysStat result = new SysStat();

        FileReader fr = null;
        BufferedReader localBufferedReader1 = null;
        try {
            fr = new FileReader("/proc/stat");
            localBufferedReader1 = new BufferedReader(fr, 1024);

            List<Stat> cpuList = new LinkedList<>();
            boolean isFirst = true;
            while (true) {
                String load = localBufferedReader1.readLine();
                if (load == null || !load.startsWith("cpu")) {
                    result.setCpuNs(cpuList);
                    break;
                }

                Stat st = new Stat();
                String[] toks = load.split("\\s+");
                try {
                    st.usertime = Long.parseLong(toks[1]);
                    st.nicetime = Long.parseLong(toks[2]);
                    st.systemtime = Long.parseLong(toks[3]);
                    st.idletime = Long.parseLong(toks[4]);
                    st.iowaittime = Long.parseLong(toks[5]);
                    st.irqtime = Long.parseLong(toks[6]);
                    st.softirqtime = Long.parseLong(toks[7]);
                } catch (Exception ex) {

                }

                if (isFirst) {
                    result.setCpu(st);
                    isFirst = false;
                } else {
                    cpuList.add(st);
                }
            }
        } catch (Exception localIOException) {
        } finally {
            if (localBufferedReader1 != null) {
                try {
                    localBufferedReader1.close();
                } catch (Exception localIOException1) {
                }
            }

            if (fr != null) {
                try {
                    fr.close();
                } catch (Exception localIOException2) {
                }
            }
        }

        return result;
    }

    /**
     * Scans cpu0, cpu1 and so on until a directory is missing, up to 100 cores. For each core it
     * adds the time files of idle states 0–4, divided by 1000, to that core and to the aggregate.
     * This converts cpuidle's microseconds into the milliseconds of elapsedRealtime.
     */
    private static SysStat getSysCpuTimeOPlus() {
        SysStat result = new SysStat();
        Stat cpu = new Stat();
        cpu.readDataTime = SystemClock.elapsedRealtime();
        result.setCpu(cpu);

        List<Stat> cpuList = new LinkedList<>();
        result.setCpuNs(cpuList);

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        for (int i = 0; i < 100; i++) {
            File file = new File("/sys/devices/system/cpu/cpu" + i);
            if (!file.exists()) {
                break;
            }

            Stat stat = new Stat();
            stat.readDataTime = SystemClock.elapsedRealtime();
            for (int j = 0; j < 5; j++) {
                File timeFile = new File("/sys/devices/system/cpu/cpu" + i + "/cpuidle/state" + j + "/time");
                if (!timeFile.exists()) {
                    continue;
                }

                try {
                    fileReader = new FileReader(timeFile);
                    bufferedReader = new BufferedReader(fileReader, 128);
                    String line = bufferedReader.readLine();
                    try {
                        long time = Long.parseLong(line) / 1000;
                        stat.idletime += time;
                        cpu.idletime += time;
                    } catch (Exception ex) {

                    }

                    bufferedReader.close();
                    bufferedReader = null;
                    fileReader.close();
                    fileReader = null;
                } catch (Exception ex) {

                }
            }

            cpuList.add(stat);
        }

        // Readers are still open here only if an exception skipped the close inside the loop.
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (Exception ex) {
            }
        }

        if (fileReader != null) {
            try {
                fileReader.close();
            } catch (Exception ex) {
            }
        }

        return result;
    }

    /**
     * Indices 13–16 of the space-split stat line are utime, stime, cutime and cstime, counted in
     * clock ticks. Any read or parse failure returns 0.
     */
    public static long getAppCpuTime() {
        BufferedReader reader = null;

        String[] toks = null;

        try {
            reader = new BufferedReader(new FileReader("/proc/" + android.os.Process.myPid() + "/stat"), 1000);
            String load = reader.readLine();
            reader.close();

            toks = load.split(" ");
        } catch (IOException e) {
        }

        long appCpuTime = 0;
        try {
            appCpuTime = Long.parseLong(toks[13]) + Long.parseLong(toks[14]) + Long.parseLong(toks[15]) + Long.parseLong(toks[16]);
        } catch (Exception ex) {

        }

        return appCpuTime;
    }
}
