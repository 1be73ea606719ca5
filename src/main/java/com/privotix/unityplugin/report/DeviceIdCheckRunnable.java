/*
 * Main-thread poll that reposts itself every 600 ms until a device id is published, then clears
 * the scheduled flag and hands placeholder replacement to client_report_init.executeFlush.
 */
package com.privotix.unityplugin.report;

import android.text.TextUtils;

class DeviceIdCheckRunnable implements Runnable {
    @Override
    public void run() {
        if (TextUtils.isEmpty(MLSDKLogReportInit.sDeviceId)) {
            MLSDKLogReportInit.sMainHandler.postDelayed(this, 600);
            return;
        }
        MLSDKLogReportInit.sDeviceIdCheckScheduled.set(false);
        client_report_init.executeFlush(new PlaceholderReplaceRunnable(this));
    }
}
