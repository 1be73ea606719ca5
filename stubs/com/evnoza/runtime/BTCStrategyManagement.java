/*
 * Stand-in for the ByteBench device-benchmark SDK (com.evnoza, a vendor SDK that no registry
 * serves): one strategy per app id. A strategy's init asks the server for this device's scores
 * on a background thread: it POSTs the app and device ({"access_key","aid","app_name",
 * "app_version","device_model","did","uid"}, its fields in name order through BXSerializerUtil)
 * to <base url>/bytebench/api/v1/device_feature, signed with the header X-BB-Sign, the SHA-256 of
 * the body followed by the secret key; the answer's "scores" object holds a score a feature
 * name. getDeviceFeature puts each asked feature's score into the bundle under its name, 0 for a
 * feature the server did not score.
 */
package com.evnoza.runtime;

import android.os.Bundle;

import com.evnoza.ByteBenchConfiguration;
import com.evnoza.port.BTCFeature;
import com.evnoza.port.ByteBench;
import com.evnoza.port.IByteBenchStrategy;
import com.evnoza.settings.StrategySettings;
import com.evnoza.tools.BXLogUtils;
import com.evnoza.tools.BXSerializerUtil;
import com.evnoza.tools.BXUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BTCStrategyManagement {
    private static final BTCStrategyManagement INSTANCE = new BTCStrategyManagement();
    private final Map<Integer, Strategy> strategies = new ConcurrentHashMap<>();

    public static BTCStrategyManagement getInstance() {
        return INSTANCE;
    }

    public IByteBenchStrategy getByteBenchStrategy(int aid) {
        return strategies.computeIfAbsent(aid, id -> new Strategy());
    }

    /** What the server is asked to score. */
    public static class DeviceQuery {
        @SerializedName("aid") public int aid;
        @SerializedName("app_name") public String appName;
        @SerializedName("app_version") public String appVersion;
        @SerializedName("device_model") public String deviceModel;
        @SerializedName("did") public String did;
        @SerializedName("uid") public String uid;
        @SerializedName("access_key") public String accessKey;
    }

    static final class Strategy implements IByteBenchStrategy {
        private final Map<String, Float> scores = new ConcurrentHashMap<>();

        @Override
        public void init(StrategySettings settings) {
            ByteBenchConfiguration config = ByteBench.getConfiguration();
            if (config == null) {
                return;
            }
            DeviceQuery query = new DeviceQuery();
            query.aid = config.getAid();
            query.appName = config.getAppName();
            query.appVersion = config.getAppVersion();
            query.deviceModel = config.getDeviceModel();
            query.did = config.getDid();
            query.uid = config.getUid();
            query.accessKey = settings.accessKey;
            String body = new GsonBuilder().registerTypeAdapter(DeviceQuery.class,
                    (JsonSerializer<DeviceQuery>) BXSerializerUtil::getSerializedJson).create().toJson(query);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json; charset=utf-8");
            headers.put("X-BB-Sign", BXUtils.sha256Encrypt(body + settings.secretKey));
            new Thread(() -> {
                String answer = ByteBench.post("/bytebench/api/v1/device_feature", headers, body);
                try {
                    JSONObject got = answer == null ? null : new JSONObject(answer).optJSONObject("scores");
                    if (got == null) {
                        BXLogUtils.w("ByteBench", "no scores from the server");
                        return;
                    }
                    for (Iterator<String> keys = got.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        scores.put(key, (float) got.optDouble(key, 0));
                    }
                } catch (Exception e) {
                    BXLogUtils.w("ByteBench", "scores", e);
                }
            }, "ByteBench-strategy").start();
        }

        @Override
        public void getDeviceFeature(BTCFeature[] features, Bundle out) {
            for (BTCFeature feature : features) {
                if (feature != null) {
                    Float score = scores.get(feature.key());
                    out.putFloat(feature.key(), score != null ? score : 0f);
                }
            }
        }
    }
}
