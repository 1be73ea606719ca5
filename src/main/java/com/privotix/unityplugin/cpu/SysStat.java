/*
 * Pairs the aggregate CPU Stat with a per-core list. Either may be null if it was never set, and
 * CPURate checks both before use.
 */
package com.privotix.unityplugin.cpu;

import java.util.List;

public class SysStat {
    private Stat cpu;
    private List<Stat> cpuNs;

    public void setCpu(Stat cpu) {
        this.cpu = cpu;
    }

    public Stat getCpu() {
        return this.cpu;
    }

    public void setCpuNs(List<Stat> cpuNs) {
        this.cpuNs = cpuNs;
    }

    public List<Stat> getCpuNs() {
        return this.cpuNs;
    }
}
