/*
 * Returns an oaid string by checking three places in order: the static oaid field, then a private
 * SharedPreferences file, then one call per process to the Adjust SDK's oaid helper with a logger
 * that drops every message. A value found by the helper is written to both the field and the
 * preferences, so later calls and later processes skip the lookup. The iLogger field also records
 * that the lookup has run, so after a failed lookup every call returns an empty string until the
 * process restarts.
 */
package com.weltara.sdk.oaidutil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.adjust.sdk.ILogger;
import com.adjust.sdk.LogLevel;

import java.util.Map;

public class Util {
    /**
     * In-process cache; null or empty means no value is known yet, and GetOAID then falls through
     * to the stored preference.
     */
    private static String oaid;
    /**
     * Non-null only after GetOAID has reached the helper lookup in this process.
     */
    private static ILogger iLogger;

    public static String GetOAID(Activity activity) {
        if (!TextUtils.isEmpty(oaid)) {
            return oaid;
        } else {
            SharedPreferences sp = activity.getSharedPreferences("__muf_oaid_util__", Context.MODE_PRIVATE);
            // The default is an empty string, so a missing key leads on to the helper lookup.
            oaid = sp.getString("oaid", "");
            if (!TextUtils.isEmpty(oaid)) {
                return oaid;
            } else {
                // Only one lookup attempt per process
                if (iLogger != null) {
                    return "";
                }
                iLogger = new ILogger() {
                    public void verbose(String message, Object... parameters) {
                    }

                    public void debug(String message, Object... parameters) {
                    }

                    public void info(String message, Object... parameters) {
                    }

                    public void warn(String message, Object... parameters) {
                    }

                    public void warnInProduction(String message, Object... parameters) {
                    }

                    public void error(String message, Object... parameters) {
                    }

                    public void Assert(String message, Object... parameters) {
                    }

                    public void lockLogLevel() {
                    }

                    public void setLogLevel(LogLevel logLevel, boolean isProductionEnv) {
                    }

                    public void setLogLevelString(String logLevelString, boolean isProductionEnv) {
                    }
                };
                // The helper's result is a string map; only its "oaid" entry is used, and a null
                // map counts as failure.
                Map<String, String> map = com.adjust.sdk.oaid.Util.getOaidParameters(activity, iLogger);
                if (map == null || !map.containsKey("oaid")) {
                    return "";
                } else {
                    oaid = map.get("oaid");

                    // apply() writes in the background, and a later process reads the value back
                    // at the preference check above.
                    sp.edit().putString("oaid", oaid).apply();
                    return oaid;
                }
            }
        }
    }
}
