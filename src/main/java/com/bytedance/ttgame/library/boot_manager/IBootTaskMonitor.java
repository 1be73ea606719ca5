package com.bytedance.ttgame.library.boot_manager;

/**
 * Told by each boot task when its init() has finished: the task's name, how long init() took in
 * milliseconds, and the task's runOn() and triggerOn() values.
 */
public interface IBootTaskMonitor {
    void finishInit(String name, long costMillis, int runOn, int triggerOn);
}
