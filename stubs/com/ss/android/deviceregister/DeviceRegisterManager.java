/*
 * Stand-in for the AppLog SDK's device registration (a vendor SDK that no registry serves). The
 * device and install ids are kept in the preferences "applog_stats"; ids kept from an earlier run
 * are loaded at once. An unregistered device posts its header ({"magic_tag":"ss_app_log",
 * "header":{...}}, plain JSON) to each device-register url in turn through the default network
 * client (com.bytedance.common.utility.k) until one answers with a "device_id" and an
 * "install_id"; the listeners hear of the load and of the new ids.
 */
package com.ss.android.deviceregister;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.common.utility.k;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceRegisterManager {
    private static final String TAG = "DeviceRegister";
    private static final CopyOnWriteArrayList<a> LISTENERS = new CopyOnWriteArrayList<>();
    private static final AtomicBoolean REGISTERING = new AtomicBoolean(false);
    private static volatile String deviceId = "";
    private static volatile String installId = "";

    /** Told when ids are loaded, registered, or the remote config changes. */
    public interface a {
        void onDeviceRegistrationInfoChanged(String deviceId, String installId);

        void onRemoteConfigUpdate(boolean success, boolean changed);

        void onDidLoadLocally(boolean success);
    }

    public static void addOnDeviceConfigUpdateListener(a listener) {
        LISTENERS.add(listener);
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getInstallId() {
        return installId;
    }

    /** Loads the kept ids, then registers on a background thread when there are none. */
    public static void init(Context context, String[] urls, JSONObject header) {
        SharedPreferences sp = prefs(context);
        deviceId = sp.getString("device_id", "");
        installId = sp.getString("install_id", "");
        boolean loaded = isRegistered();
        for (a listener : LISTENERS) {
            listener.onDidLoadLocally(loaded);
        }
        register(context, urls, header);
    }

    public static boolean isRegistered() {
        return !TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(installId);
    }

    public static void register(Context context, String[] urls, JSONObject header) {
        if (isRegistered() || urls == null || !REGISTERING.compareAndSet(false, true)) {
            return;
        }
        new Thread(() -> {
            try {
                byte[] body = new JSONObject().put("magic_tag", "ss_app_log").put("header", header)
                        .toString().getBytes(StandardCharsets.UTF_8);
                Map<String, String> headers = new HashMap<>(Collections.singletonMap("Content-Type", "application/json; charset=utf-8"));
                for (String url : urls) {
                    k client = k.getDefault();
                    String response = client == null ? null : client.post(url, body, headers, null);
                    if (TextUtils.isEmpty(response)) {
                        continue;
                    }
                    JSONObject json = new JSONObject(response);
                    String did = json.optString("device_id");
                    String iid = json.optString("install_id");
                    if (!TextUtils.isEmpty(did) && !TextUtils.isEmpty(iid) && !"0".equals(did)) {
                        prefs(context).edit().putString("device_id", did).putString("install_id", iid).apply();
                        deviceId = did;
                        installId = iid;
                        for (a listener : LISTENERS) {
                            listener.onDeviceRegistrationInfoChanged(did, iid);
                        }
                        return;
                    }
                }
                Log.w(TAG, "device not registered");
            } catch (Exception e) {
                Log.w(TAG, "device register failed: " + e);
            } finally {
                REGISTERING.set(false);
            }
        }, "device-register").start();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("applog_stats", Context.MODE_PRIVATE);
    }
}
