/*
 * Stand-in for the crash SDK's logger.
 */
package com.bytedance.crash.util;

import android.util.Log;

public final class y {
    private static final String TAG = "npth";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
