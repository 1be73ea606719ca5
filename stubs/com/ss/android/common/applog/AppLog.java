/*
 * Stand-in for the AppLog SDK's older AppLog class, reached by reflection for flush; see
 * com.bytedance.applog.AppLog. The launch source and the encryption switches are kept for
 * TeaAgent.
 */
package com.ss.android.common.applog;

public class AppLog {
    public static volatile int mLaunchFrom;

    /** Which of what AppLog sends is encrypted. */
    public interface ILogEncryptConfig {
        boolean getEncryptSwitch();

        boolean getEventV3Switch();

        boolean getRecoverySwitch();
    }

    public static void flush() {
        com.bytedance.applog.AppLog.flush();
    }
}
