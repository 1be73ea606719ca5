/*
 * Stand-in for the AppLog SDK's event entry point, reached by reflection; see
 * com.bytedance.applog.AppLog.
 */
package com.ss.android.common.lib;

import com.bytedance.applog.AppLog;

import org.json.JSONObject;

public class AppLogNewUtils {
    public static void onEventV3(String event, JSONObject params) {
        AppLog.onEventV3(event, params);
    }
}
