/*
 * Static facade that forwards unchanged to AnalyticsInternal. Init creates the instance that
 * LogEvent needs. SetCollectionEnabled may be called before Init, and its consent is then applied
 * during Init. GetAppInstanceId answers asynchronously through UnityBridge.
 */
package com.privotix.unityplugin.firebase;

import android.content.Context;

public class Analytics {
    public static void Init(Context applicationContext) {
        AnalyticsInternal.initAnalytics(applicationContext);
    }

    public static String GetValue(String key) {
        return AnalyticsInternal.getValue(key);
    }

    public static void LogEvent(String eventName, String parameters) {
        AnalyticsInternal.logEvent(eventName, parameters);
    }

    public static void GetAppInstanceId(Context applicationContext, String gameObjectName) {
        AnalyticsInternal.getAppInstanceId(applicationContext, gameObjectName);
    }

    public static void SetCollectionEnabled(boolean enabled) {
        AnalyticsInternal.setCollectionEnabled(enabled);
    }
}
