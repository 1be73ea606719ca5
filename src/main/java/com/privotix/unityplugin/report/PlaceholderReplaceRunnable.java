/*
 * Task handed to executeFlush that rewrites queued lines with the real device id and flushes them,
 * catching any throwable so it never reaches the caller and logging it only in debug builds.
 */
package com.privotix.unityplugin.report;

import android.util.Log;

import com.privotix.unityplugin.AppInfo;

class PlaceholderReplaceRunnable implements Runnable {
    final DeviceIdCheckRunnable owner;

    PlaceholderReplaceRunnable(final DeviceIdCheckRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            MLSDKLogReportInit.replacePlaceholderDeviceId();
        } catch (final Throwable t) {
            if (AppInfo.isDebugMode()) {
                Log.e("MLSDKLogReportInit", "executeFlush, replacePlaceholderDeviceId, Throwable: " + t.toString());
            }
        }
    }
}
