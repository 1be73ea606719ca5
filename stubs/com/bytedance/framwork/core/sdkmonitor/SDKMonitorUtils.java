/*
 * Stand-in for the SDK monitor's entry point (com.bytedance.framwork.core.sdkmonitor, a vendor SDK
 * that no registry serves): the config and report urls of each app id, and one SDKMonitor per app
 * id, which initMonitor gives its header. The config url is kept; this stand-in samples every
 * event, so it fetches no config from it.
 */
package com.bytedance.framwork.core.sdkmonitor;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDKMonitorUtils {
    private static final Map<String, List<String>> CONFIG_URLS = new HashMap<>();
    private static final Map<String, List<String>> REPORT_URLS = new HashMap<>();
    private static final Map<String, SDKMonitor> MONITORS = new HashMap<>();

    public static String getSdkVersion() {
        return "stand-in";
    }

    public static synchronized void setConfigUrl(String appId, List<String> urls) {
        CONFIG_URLS.put(appId, new ArrayList<>(urls));
    }

    public static synchronized void setDefaultReportUrl(String appId, List<String> urls) {
        REPORT_URLS.put(appId, new ArrayList<>(urls));
    }

    static synchronized List<String> reportUrls(String appId) {
        return REPORT_URLS.get(appId);
    }

    public static void initMonitor(Context context, String appId, JSONObject header, SDKMonitor.c params) {
        getInstance(appId).init(header, params);
    }

    public static synchronized SDKMonitor getInstance(String appId) {
        SDKMonitor monitor = MONITORS.get(appId);
        if (monitor == null) {
            monitor = new SDKMonitor(appId);
            MONITORS.put(appId, monitor);
        }
        return monitor;
    }
}
