/*
 * Stand-in for the crash SDK's uploader: a report goes by POST to the url of its log type (native
 * and launch reports to theirs, every other to the Java crash url) through the default network
 * client; it counts as uploaded when the server answers with a body. See
 * com.bytedance.crash.Npth.
 */
package com.bytedance.crash.upload;

import android.text.TextUtils;

import com.bytedance.common.utility.k;
import com.bytedance.crash.Npth;
import com.bytedance.crash.runtime.ConfigManager;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class g {
    public static boolean a(String logType, JSONObject body) {
        ConfigManager config = Npth.getConfigManager();
        String url = "native".equals(logType) ? config.getNativeCrashUrl()
                : "launch".equals(logType) ? config.getLaunchCrashUrl() : config.getJavaCrashUploadUrl();
        k client = k.getDefault();
        if (TextUtils.isEmpty(url) || client == null) {
            return false;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        String response = client.post(url, body.toString().getBytes(StandardCharsets.UTF_8), headers, null);
        return !TextUtils.isEmpty(response);
    }
}
