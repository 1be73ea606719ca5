/*
 * Stand-in for the AppLog SDK's agent (a vendor SDK that no registry serves): init hands the app's
 * header to DeviceRegisterManager, and a device not registered yet tries again when an activity
 * resumes; a session runs from an activity's resume to its pause and is logged when it ends.
 * The SDK encrypts what it sends; this stand-in sends plain JSON.
 */
package com.ss.android.common.applog;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.ss.android.common.a;
import com.ss.android.deviceregister.DeviceRegisterManager;

import org.json.JSONObject;

public class TeaAgent {
    private static final String TAG = "AppLog";
    private static volatile TeaConfig config;
    private static volatile long resumedAt;

    public static void init(TeaConfig teaConfig) {
        config = teaConfig;
        DeviceRegisterManager.init(teaConfig.context, teaConfig.urlConfig.getRegisterUrls(), header(teaConfig));
    }

    public static String getServerDeviceId() {
        return DeviceRegisterManager.getDeviceId();
    }

    public static String getInstallId() {
        return DeviceRegisterManager.getInstallId();
    }

    public static void onActivityCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
        resumedAt = SystemClock.elapsedRealtime();
        TeaConfig teaConfig = config;
        if (teaConfig != null) {
            DeviceRegisterManager.register(teaConfig.context, teaConfig.urlConfig.getRegisterUrls(), header(teaConfig));
        }
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "session " + activity.getClass().getSimpleName() + " " + (SystemClock.elapsedRealtime() - resumedAt) + " ms");
    }

    private static JSONObject header(TeaConfig teaConfig) {
        JSONObject header = new JSONObject();
        a app = teaConfig.appContext;
        try {
            header.put("aid", app.getAid()).put("app_name", app.getAppName()).put("app_version", app.getVersion())
                    .put("channel", app.getChannel()).put("version_code", app.getVersionCode())
                    .put("update_version_code", app.getUpdateVersionCode())
                    .put("manifest_version_code", app.getManifestVersionCode())
                    .put("package", teaConfig.context.getPackageName()).put("os", "Android")
                    .put("os_version", Build.VERSION.RELEASE).put("device_model", Build.MODEL)
                    .put("device_brand", Build.BRAND).put("anonymous", teaConfig.anonymous);
        } catch (Exception e) {
            Log.w(TAG, "header: " + e);
        }
        return header;
    }
}
