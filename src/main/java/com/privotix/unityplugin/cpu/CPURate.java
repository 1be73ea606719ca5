/*
 * Turns two snapshots of CPU counters into usage percentages. app is the process's time as a share
 * of total elapsed time. cpus holds each core's rate clamped to 0–100, and sys is their mean. A
 * missing snapshot, a zero total or a different core count leaves every later value at its
 * default.
 */
package com.privotix.unityplugin.cpu;

import java.util.ArrayList;
import java.util.List;

public class CPURate {
    private float sys = 0;
    private float app = 0;
    private List<Float> cpus = null;

    public float getSys() {
        return sys;
    }

    public float getApp() {
        return app;
    }

    public List<Float> getCpus() {
        return cpus;
    }

    public CPURate(SysStat beforeSysStat, SysStat afterSysStat, float appSpend) {
        if (null == beforeSysStat || null == afterSysStat) {
            return;
        }

        Stat before = beforeSysStat.getCpu();
        Stat after = afterSysStat.getCpu();
        if (null == before || null == after) {
            return;
        }

        long total = after.getTotalTime() - before.getTotalTime();
        if (0 == total) {
            return;
        }

        // Example: appSpend 150 over a total of 600 gives 25. This value is not clamped.
        this.app = appSpend * 100 / total;

        List<Stat> cpuNsBefore = beforeSysStat.getCpuNs();
        List<Stat> cpuNsAfter = afterSysStat.getCpuNs();
        if (null == cpuNsBefore || null == cpuNsAfter ||
                cpuNsBefore.size() != cpuNsAfter.size()) {
            return;
        }

        int size = cpuNsBefore.size();
        cpus = new ArrayList<>(size);
        float u = 0.f;
        for (int i = 0; i < size; ++i) {
            float r = 0.f;
            Stat b = cpuNsBefore.get(i);
            Stat a = cpuNsAfter.get(i);
            if (null != b && null != a) {
                long used = a.getUsedCpuTime() - b.getUsedCpuTime();
                long coreTotal = a.getTotalTime() - b.getTotalTime();
                // Example: 300 used out of 400 elapsed gives 75. A core with a null snapshot adds
                // 0 but still counts in the divisor for sys.
                r = 0 == coreTotal ? 0.f : used * 100.f / coreTotal;
                if (r < 0) {
                    r = 0.f;
                } else if (r > 100.f) {
                    r = 100.f;
                }

                u += r;
            }

            cpus.add(r);
        }

        if (size > 0) {
            this.sys = u / size;
        }
    }
}
