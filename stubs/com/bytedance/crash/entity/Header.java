/*
 * Stand-in for the crash SDK's report header: the host's common parameters, ids and registered
 * SDKs, the device and the process, as one JSON object; see com.bytedance.crash.Npth.
 */
package com.bytedance.crash.entity;

import android.os.Build;

import com.bytedance.crash.CrashType;
import com.bytedance.crash.ICommonParams;
import com.bytedance.crash.monitor.f;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Header {
    private static final Map<Integer, String> SDKS = new ConcurrentHashMap<>();
    private final JSONObject json;

    private Header(JSONObject json) {
        this.json = json;
    }

    public static void registerSdk(int sdkId, String version) {
        SDKS.put(sdkId, version);
    }

    public static Header a(f monitor, long time, CrashType type, int pid) {
        JSONObject json = new JSONObject();
        try {
            ICommonParams params = monitor.getParams();
            Map<String, Object> common = params.getCommonParams();
            if (common != null) {
                for (Map.Entry<String, Object> e : common.entrySet()) {
                    json.put(e.getKey(), e.getValue());
                }
            }
            json.put("device_id", params.getDeviceId());
            json.put("user_id", params.getUserId());
            json.put("session_id", params.getSessionId());
            json.put("sdk_info", new JSONObject(SDKS));
            json.put("package", monitor.getContext().getPackageName());
            json.put("os", "Android");
            json.put("os_api", Build.VERSION.SDK_INT);
            json.put("device_model", Build.MODEL);
            json.put("device_brand", Build.BRAND);
            json.put("crash_type", type.getName());
            json.put("crash_time", time);
            json.put("pid", pid);
        } catch (Exception ignored) {
            // A value that JSON cannot hold is left out.
        }
        return new Header(json);
    }

    public JSONObject b() {
        return json;
    }
}
