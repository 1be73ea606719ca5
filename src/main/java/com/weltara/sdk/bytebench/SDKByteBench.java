/*
 * Bridges a Unity game to the ByteBench device-scoring library. Init parses a JSON parameter
 * string, configures and starts ByteBench with the custom HTTP network worker, initialises the
 * strategy for the app id, then asks for device feature scores. Scores are fetched on the main
 * thread after a delay and delivered to a named Unity game object by reflection. The static
 * sandbox flag, set by Init, gates diagnostic logging here and in the network worker, and failures
 * are swallowed without reaching the caller.
 */
package com.weltara.sdk.bytebench;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.evnoza.ByteBenchConfiguration;
import com.evnoza.port.BTCFeature;
import com.evnoza.port.ByteBench;
import com.evnoza.port.IByteBenchStrategy;
import com.evnoza.runtime.BTCStrategyManagement;
import com.evnoza.settings.StrategySettings;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SDKByteBench {
    private static final String TAG = "SDKByteBench";

    /**
     * Read by ByteBenchNetWorkImp in the same package; written only by Init.
     */
    protected static boolean sandbox = false;

    /**
     * Expects a JSON object string; missing keys fall back to the optX defaults (0 for appId,
     * empty strings for text), and a null or empty string returns at once.
     */
    public static void Init(Context context, String parameters) {
        if (TextUtils.isEmpty(parameters)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(parameters);
            int appId = jsonObject.optInt("appId");
            String appName = jsonObject.optString("appName");
            String appVersion = jsonObject.optString("appVersion");
            String did = jsonObject.optString("did");
            String uid = jsonObject.optString("uid");
            String baseUrl = jsonObject.optString("baseUrl");
            // getExternalCacheDir can return null when external storage is unavailable; the
            // resulting exception aborts Init, and because sandbox is not parsed yet it is logged
            // only if an earlier call enabled it.
            String workspace = context.getExternalCacheDir().getAbsolutePath() + File.separator + "sdk" + File.separator + "bytebench";

            sandbox = jsonObject.optBoolean("sandbox", false);

            String accessKey = jsonObject.optString("accessKey");
            String secretKey = jsonObject.optString("secretKey");
            String deviceModel = Build.MODEL;
            String features = jsonObject.optString("features");
            String gameObject = jsonObject.optString("gameObject");

            if (sandbox) {
                // the secret key is kept out of the log
                JSONObject logged = new JSONObject(parameters);
                logged.remove("secretKey");
                Log.d(TAG, "Init, parameters: " + logged.toString());
            }

            ByteBenchConfiguration.Builder builder = new ByteBenchConfiguration.Builder()
                    .setAid(appId)
                    .setAppName(appName)
                    .setAppVersion(appVersion)
                    .setDeviceModel(deviceModel)
                    .setContext(context.getApplicationContext())
                    .setWorkspace(workspace)
                    .setBaseUrl(baseUrl);

            // did and uid are passed only when non-empty, leaving the builder's own values
            // otherwise.
            if (!TextUtils.isEmpty(did)) {
                builder.setDid(did);
            }
            if (!TextUtils.isEmpty(uid)) {
                builder.setUid(uid);
            }

            // 注册自定义网络库
            ByteBench.registerNetworkImp(new ByteBenchNetWorkImp());

            if (sandbox) {
                builder.setLogLevel((byte) 31);
            } else {
                builder.setLogLevel((byte) 0);
            }

            // 所有配置项放在Init接口之前
            ByteBench.init(builder.build());

            StrategySettings strategySettings = new StrategySettings.Builder()
                    .setAccessKey(accessKey)
                    .setSecretKey(secretKey).build();
            // The strategy is looked up with the same appId given to the configuration and is
            // initialised with the access and secret keys before getDeviceFeature queries it.
            final IByteBenchStrategy strategy = BTCStrategyManagement.getInstance().getByteBenchStrategy(appId);
            strategy.init(strategySettings);

            getDeviceFeature(strategy, gameObject, features);
        } catch (Exception e) {
            if (sandbox) {
                Log.e(TAG, "Init, Exception: " + e.toString());
            }
        }
    }

    private static Map<String, BTCFeature> featureMap;

    /**
     * Does nothing unless both a target game object and a feature list are given. Names are split
     * on semicolons, so "cpu_score;gpu_score" gives two features; a name missing from the map
     * leaves a null slot in the array handed to the strategy but is still reported.
     */
    private static void getDeviceFeature(IByteBenchStrategy strategy, String gameObject, String features) {
        if (TextUtils.isEmpty(gameObject)) {
            return;
        }

        if (TextUtils.isEmpty(features)) {
            return;
        }

        final String gameObjectTemp = gameObject;
        final String[] featuresTemp = features.split(";");
        BTCFeature[] btcFeatures = new BTCFeature[featuresTemp.length];

        // featureMap is rebuilt for each lookup and dropped right after, so it is non-null only
        // during this loop.
        loadFeaturesMap();
        for (int i = 0; i < featuresTemp.length; i++) {
            btcFeatures[i] = featureMap.get(featuresTemp[i]);
        }
        unLoadFeaturesMap();

        final BTCFeature[] btcFeaturesTemp = btcFeatures;
        final IByteBenchStrategy strategyTemp = strategy;

        // The strategy fills this bundle keyed by feature name; the runnable reads it back with
        // getFloat, which yields 0.0 for a name with no entry.
        final Bundle bundle = new Bundle();
        // Runs 4000 milliseconds later on the main thread, so scores arrive after Init has
        // returned.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    strategyTemp.getDeviceFeature(btcFeaturesTemp, bundle);
                    JSONObject jsonObject = new JSONObject();
                    for (String feature : featuresTemp) {
                        Log.d(TAG, "GetScore, K: " + feature + " V: " + bundle.getFloat(feature));
                        jsonObject.put(feature, bundle.getFloat(feature));
                    }
                    // Each requested name becomes a key holding its float score, and the JSON text
                    // goes to the game object's OnGetScore method.
                    sendMessage(gameObjectTemp, "OnGetScore", jsonObject.toString());
                } catch (Exception e) {
                    if (sandbox) {
                        Log.e(TAG, "getDeviceFeature, score to json error. Exception: " + e.toString());
                    }
                }
            }
        }, 4000);
    }

    private static void loadFeaturesMap() {
        featureMap = new HashMap();
        featureMap.put("overall_score", BTCFeature.DEVICE_OVERALL_SCORE);
        featureMap.put("cpu_score", BTCFeature.DEVICE_CPU_SCORE);
        featureMap.put("gpu_score", BTCFeature.DEVICE_GPU_SCORE);
        featureMap.put("memory_score", BTCFeature.DEVICE_MEMORY_SCORE);
        featureMap.put("video_score", BTCFeature.DEVICE_VIDEO_SCORE);
        featureMap.put("io_score", BTCFeature.DEVICE_IO_SCORE);
        featureMap.put("video_play_scene", BTCFeature.DEVICE_VIDEO_PLAY_SCENE_SCORE);
        featureMap.put("app_launch_scene", BTCFeature.DEVICE_APP_LAUNCH_SCENE_SCORE);
        featureMap.put("video_record_scene", BTCFeature.DEVICE_VIDEO_RECORD_SCENE_SCORE);
    }

    private static void unLoadFeaturesMap() {
        if (featureMap != null) {
            featureMap.clear();
        }
        featureMap = null;
    }

    /**
     * Calls UnityPlayer.UnitySendMessage by reflection, so no compile-time Unity dependency is
     * needed; if that class is absent the Throwable is caught and the message dropped, as it is
     * for a null param.
     */
    private static void sendMessage(String cls, String methodName, String param) {
        if (TextUtils.isEmpty(methodName)) {
            return;
        }

        if (TextUtils.isEmpty(methodName)) {
            return;
        }

        if (param == null) {
            return;
        }

        try {
            Class unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = unityPlayer.getDeclaredMethod("UnitySendMessage", String.class,
                    String.class, String.class);
            method.invoke(unityPlayer, cls, methodName, param);
        } catch (Throwable e) {
            if (sandbox) {
                Log.e(TAG, "sendMessage, Throwable: " + e.toString());
            }
        }
    }
}
