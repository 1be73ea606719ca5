/*
 * Stand-in for the AppLog SDK's older AppLog class, reached by reflection for flush; see
 * com.bytedance.applog.AppLog.
 */
package com.ss.android.common.applog;

public class AppLog {
    public static void flush() {
        com.bytedance.applog.AppLog.flush();
    }
}
