/*
 * Typed wrappers around AppLog's A/B config lookup, casting its Object result to String, int or
 * boolean, plus a string variant for raw values.
 */
package com.weltara.sdk.applog;

import com.bytedance.applog.AppLog;

public class AppLogHelper {
    public static String getAbConfig(String key, String defVal) {
        return (String) AppLog.getAbConfig(key, defVal);
    }

    public static int getAbConfig(String key, int defVal) {
        // The cast unboxes the returned Object, so a stored value of another type throws
        // ClassCastException to the caller.
        return (int) AppLog.getAbConfig(key, defVal);
    }

    public static boolean getAbConfig(String key, boolean defVal) {
        return (boolean) AppLog.getAbConfig(key, defVal);
    }

    public static String getAbConfigJson(String key) {
        // A null default lets a missing key become an empty string below.
        Object o = AppLog.getAbConfig(key, null);
        if (o == null) {
            o = "";
        }
        return o.toString();
    }
}
