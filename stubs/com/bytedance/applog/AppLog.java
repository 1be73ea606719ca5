/*
 * Stand-in for the AppLog analytics SDK (no registry serves it, and its server cannot be had):
 * an event is written to the log as it is tracked, so flush has nothing left to send; no A/B
 * experiment reaches this device, so every A/B key answers the caller's default.
 * AppLogNewUtils and com.ss.android.common.applog.AppLog, the names that code reaches by
 * reflection, hand their calls on to this class.
 */
package com.bytedance.applog;

import android.util.Log;

import org.json.JSONObject;

public class AppLog {
    private static final String TAG = "AppLog";

    public static void onEventV3(String event, JSONObject params) {
        Log.i(TAG, "onEventV3 " + event + " " + params);
    }

    public static void flush() {
        // Nothing waits: each event was written when it was tracked.
    }

    public static <T> T getAbConfig(String key, T defaultValue) {
        return defaultValue;
    }
}
