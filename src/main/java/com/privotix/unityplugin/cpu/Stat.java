/*
 * Holds one CPU's time counters and picks the formula by SDK level. From SDK 26, readDataTime is
 * the total and used time is total minus idle, never below 0. Earlier levels sum the /proc/stat
 * fields, and used time leaves out only idle. On SDK 26 and later, getSysCpuTime snapshots keep
 * readDataTime at 0, so their total difference is 0.
 */
package com.privotix.unityplugin.cpu;

import android.os.Build;

public class Stat {
    public long usertime;
    public long nicetime;
    public long systemtime;
    public long idletime;
    public long iowaittime;
    public long irqtime;
    public long softirqtime;
    public long readDataTime;

    public long getTotalTime() {
        if (Build.VERSION.SDK_INT >= 26) {
            return this.readDataTime;
        } else {
            return (usertime + nicetime + systemtime + idletime + iowaittime + irqtime + softirqtime);
        }
    }

    public long getUsedCpuTime() {
        if (Build.VERSION.SDK_INT >= 26) {
            if (this.readDataTime < this.idletime) {
                return 0;
            }

            return this.readDataTime - this.idletime;
        } else {
            return (usertime + nicetime + systemtime + iowaittime + irqtime + softirqtime);
        }
    }
}
