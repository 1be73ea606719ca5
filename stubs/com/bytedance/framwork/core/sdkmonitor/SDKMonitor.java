/*
 * Stand-in for the SDK monitor (com.bytedance.framwork.core.sdkmonitor, a vendor SDK that no
 * registry serves): one monitor per app id. Once SDKMonitorUtils.initMonitor has given it its
 * header, each event or common log is sent as one JSON object, {"header":{...header, ...common
 * params, "session_id"},"data":[{...}]}, by a POST to the app id's first report url, on a
 * background thread; a failed send is logged and dropped. Before init, events are dropped.
 */
package com.bytedance.framwork.core.sdkmonitor;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SDKMonitor {
    private static final String TAG = "SDKMonitor";
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    /** What the host adds to every report's header. */
    public interface c {
        Map<String, String> getCommonParams();

        String getSessionId();
    }

    private final String appId;
    private volatile JSONObject header;
    private volatile c params;

    SDKMonitor(String appId) {
        this.appId = appId;
    }

    void init(JSONObject header, c params) {
        this.params = params;
        this.header = header;
    }

    public void monitorEvent(String serviceName, JSONObject category, JSONObject metric, JSONObject extra) {
        try {
            send(new JSONObject().put("log_type", "service_monitor").put("service", serviceName)
                    .put("category", category).put("metric", metric).put("extra", extra));
        } catch (Exception e) {
            Log.w(TAG, "monitorEvent " + serviceName + ": " + e);
        }
    }

    public void monitorCommonLog(String logType, JSONObject log) {
        try {
            send(new JSONObject(log.toString()).put("log_type", logType));
        } catch (Exception e) {
            Log.w(TAG, "monitorCommonLog " + logType + ": " + e);
        }
    }

    private void send(JSONObject item) throws Exception {
        JSONObject header = this.header;
        List<String> urls = SDKMonitorUtils.reportUrls(appId);
        if (header == null || urls == null || urls.isEmpty()) {
            return;
        }
        JSONObject head = new JSONObject(header.toString()).put("aid", appId);
        c params = this.params;
        if (params != null) {
            Map<String, String> common = params.getCommonParams();
            if (common != null) {
                for (Map.Entry<String, String> e : common.entrySet()) {
                    head.put(e.getKey(), e.getValue());
                }
            }
            head.put("session_id", params.getSessionId());
        }
        byte[] body = new JSONObject().put("header", head).put("data", new JSONArray().put(item))
                .toString().getBytes(StandardCharsets.UTF_8);
        String url = urls.get(0);
        SENDER.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code / 100 != 2) {
                    Log.w(TAG, "report to " + url + ": HTTP " + code);
                }
            } catch (Exception e) {
                Log.w(TAG, "report to " + url + " failed: " + e);
            }
        });
    }
}
