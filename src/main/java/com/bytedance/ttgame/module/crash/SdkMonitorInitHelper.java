/*
 * Sets up the SDK monitor once per process for SDK id 2292. It builds a header JSON from the app
 * fields, fixed build values and optional extra SDK versions. It then points the config and report
 * URLs at the region's host and calls `initMonitor` with a callback that returns fixed common
 * params. Region 20 selects the America host, and any other value selects the Singapore host.
 */
package com.bytedance.ttgame.module.crash;

import android.content.Context;
import android.util.Log;

import com.bytedance.framwork.core.sdkmonitor.SDKMonitor;
import com.bytedance.framwork.core.sdkmonitor.SDKMonitorUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SdkMonitorInitHelper {

    private static final String SDK_ID = "2292";

    /**
     * Set before the try block, so a failed attempt is never retried in this process.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Example: region 20 gives the America settings URL, while 0 or any other value gives the
     * Singapore one.
     */
    private static String getConfigUrl(int region) {
        return isAmerica(region) ? "https://america.reporting.example/monitor/appmonitor/v2/settings" :
                "https://singapore.reporting.example/monitor/appmonitor/v2/settings";
    }

    private static String getReportUrl(int region) {
        return isAmerica(region) ? "https://america.reporting.example/monitor/collect/" :
                "https://singapore.reporting.example/monitor/collect/";
    }

    /**
     * A null context returns without setting the flag, so a later call that has a context can
     * still initialize.
     */
    static void init(Context context, String appVer, String appVc, String channel, String deviceId, String aid, int region, Map<String, String> sdkVer) {
        if (context == null) {
            return;
        }
        if (initialized.compareAndSet(false, true)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("device_id", appVer);
                jsonObject.put("channel", channel);
                jsonObject.put("host_aid", aid);
                jsonObject.put("app_version", appVc);
                jsonObject.put("update_version_code", deviceId);
                jsonObject.put("git_sha", "4e47c53f4");
                jsonObject.put("git_branch", "release_3.14.2.9");
                jsonObject.put("sdkVersion", "3.14.2.9-rc12");
                // Added after the fixed keys, so an entry here such as `sdkVersion` replaces the
                // fixed value.
                if (sdkVer != null && sdkVer.size() > 0) {
                    for (String k : sdkVer.keySet()) {
                        jsonObject.put(k, sdkVer.get(k));
                    }
                }
                // Config and report URLs are each set as a one-element list, before `initMonitor`
                // runs.
                SDKMonitorUtils.setConfigUrl(SDK_ID, Collections.singletonList(getConfigUrl(region)));
                SDKMonitorUtils.setDefaultReportUrl(SDK_ID, Collections.singletonList(getReportUrl(region)));
                SDKMonitorUtils.initMonitor(context, SDK_ID, jsonObject, new SDKMonitor.c() {
                    @Override
                    public Map<String, String> getCommonParams() {
                        // A fresh map is built on each call. `host_appid` comes from the `aid`
                        // argument captured at init.
                        Map<String, String> kmlParams = new HashMap<>();
                        kmlParams.put("gm_region", "oversea");
                        kmlParams.put("gm_version", "3.14.2.9-rc12");
                        kmlParams.put("host_appid", aid);
                        kmlParams.put("oversea", "1");
                        kmlParams.put("game_sdk_type", "gsdk");
                        return kmlParams;
                    }

                    @Override
                    public String getSessionId() {
                        // Always reports no session id.
                        return null;
                    }
                });
                Log.d(CrashService.TAG, "init sdk monitor success");
            } catch (Throwable throwable) {
                Log.e(CrashService.TAG, "init sdk monitor failed, " + throwable.toString());
            }

        }
    }

    private static boolean isAmerica(int region) {
        return region == 20;
    }
}
