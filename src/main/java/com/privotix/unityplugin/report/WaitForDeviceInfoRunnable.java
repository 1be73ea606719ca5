/*
 * Wraps a task so it runs only after DeviceInformation.IsFinished returns true, sleeping 80 ms
 * between checks and blocking whichever thread runs it.
 */
package com.privotix.unityplugin.report;

import com.lanrevo.sdk.DeviceInformation;

class WaitForDeviceInfoRunnable implements Runnable {
    private final Runnable task;

    WaitForDeviceInfoRunnable(final Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        while (!DeviceInformation.IsFinished()) {
            try {
                Thread.sleep(80);
            } catch (Throwable e) {
            }
        }
        this.task.run();
    }
}
