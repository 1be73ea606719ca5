/*
 * Configures the ValneRia battery and temperature monitor from one JSON parameter string and
 * relays its output to a Unity GameObject. Init must run first: it parses the JSON and stores
 * sandbox and gameObject in static fields that every later method and callback reads. It then
 * builds a config with two agents, a thermal plugin, a per-scene report rewriter and two monitors.
 * Start, Stop, Flush and GetLastAgentData forward to the ValneRia instance. Uploads, thermal level
 * changes and last-agent data come back through sendMessage, which calls
 * UnityPlayer.UnitySendMessage by reflection.
 */
package com.weltara.sdk.gsdk.valneria;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.ttgame.valneria.AppLogMonitorImpl;
import com.bytedance.ttgame.valneria.BatteryAgent;
import com.bytedance.ttgame.valneria.ConfigGetImpl;
import com.bytedance.ttgame.valneria.IThermalCallback;
import com.bytedance.ttgame.valneria.ValneRia;
import com.bytedance.ttgame.valneria.ValneRiaConfig;
import com.bytedance.ttgame.valneria.ValneriaConfigGetImpl;
import com.bytedance.ttgame.valneria.TemperatureAgent;
import com.bytedance.ttgame.valneria.ThermalPlugin;
import com.bytedance.ttgame.valneria.adapter.IConfigGet;
import com.bytedance.ttgame.valneria.adapter.IMonitor;
import com.bytedance.ttgame.valneria.core.IAgentConfigHandler;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SDKValneria {
    private static final String TAG = "SDKValneria";
    /**
     * Unity GameObject that receives every callback; it stays null until Init passes the battery
     * check, and sendMessage discards messages while it is null or empty.
     */
    private static String gameObject ;
    /**
     * Read from the Init JSON; it gates all debug logging in this class.
     */
    private static boolean sandbox;

    /**
     * upload returns true in every case; a null data object is not forwarded, and any other data
     * goes to Unity's OnUpload as its JSON text.
     */
    private static final IMonitor monitor = new IMonitor() {
        @Override
        public JSONObject getParamsBeforeUpload() {
            return null;
        }

        @Override
        public boolean upload(JSONObject params, JSONObject data) {
            if (data == null) {
                return true;
            }

            if (sandbox) {
                Log.d(TAG, "IMonitor, upload, data:" + data);
            }

            sendMessage(gameObject, "OnUpload", data.toString());
            return true;
        }
    };

    /**
     * This no-op monitor replaces AppLogMonitorImpl when activityConfig is on; it accepts each
     * upload without sending it anywhere.
     */
    private static final IMonitor monitorDummy = new IMonitor() {
        @Override
        public JSONObject getParamsBeforeUpload() {
            return null;
        }

        @Override
        public boolean upload(JSONObject params, JSONObject data) {
            return true;
        }
    };

    /**
     * Starts at -1 so the first reported level is sent unless it is -1; after that, only changes
     * are sent, e.g. levels 1, 1, 2 send 1 and then 2.
     */
    private static int lastThermalEvent = -1;
    private static ThermalPlugin createThermalPlugin() {
        ThermalPlugin plugin = new ThermalPlugin();
        plugin.setExecutor(Executors.newSingleThreadExecutor());
        plugin.setEventCallback(new IThermalCallback() {
            @Override
            public void onEvent(int level) {
                if (level != lastThermalEvent) {
                    lastThermalEvent = level;
                    sendMessage(gameObject, "OnThermalEvent", String.valueOf(level));
                }
            }
        });
        return plugin;
    }

    public static void Init(Context context, String agentName) {
        // agentName holds the whole JSON parameter string; e.g.
        // {"agents":"battery;x","gameObject":"Perf"} passes the check below, while an agents value
        // without a "battery" entry returns before anything is stored.
        if (TextUtils.isEmpty(agentName)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(agentName);
            String agents = jsonObject.optString("agents");

            // optString returns "" for a missing key, so split yields a single empty entry and the
            // loop finds no battery.
            String[] agentArray = agents.split(";");
            boolean isOpen = false;
            for (String agent : agentArray) {
                if ("battery".equals(agent)) {
                    isOpen = true;
                    break;
                }
            }
            if (!isOpen) {
                return;
            }

            sandbox = jsonObject.optBoolean("sandbox");
            gameObject = jsonObject.optString("gameObject");
            String did = jsonObject.optString("did");
            String appId = jsonObject.optString("appId");
            String channel = jsonObject.optString("channel");
            int region = jsonObject.optInt("region");
            String modifyAgentConfig = jsonObject.optString("modifyAgentConfig");
            boolean delayUpload = jsonObject.optBoolean("delayUpload", false);
            boolean activityConfig = jsonObject.optBoolean("activityConfig", false);
            String configData = jsonObject.optString("configData");
            // activityConfig selects both the config source here and the second monitor passed to
            // the builder below.
            IConfigGet configGet = GetConfigGet(activityConfig, configData);

            if (sandbox) {
                Log.d(TAG, "Init, parameters: " + agentName);
            }

            // Both agents are registered, but only the battery agent gets the thermal plugin; the
            // Unity upload monitor and the app-log or no-op monitor are both attached.
            ValneRiaConfig config = new ValneRiaConfig.Builder()
                    .deviceId(did)
                    .appId(appId)
                    .channel(channel)
                    .serverRegion(region)
                    .mainProcess(true)
                    .configGet(configGet)
                    .agentConfigHandler(new AgentConfigHandler(modifyAgentConfig))
                    .agent("battery", BatteryAgent.class)
                    .agent("temperature", TemperatureAgent.class)
                    .plugin("battery", createThermalPlugin())
                    .monitor(monitor)
                    .monitor(GetAppLogMonitor(activityConfig))
                    .context(context)
                    .delayUpload(delayUpload)
                    .build();

            ValneRia.instance().init(config);
        } catch (Exception e) {
            // Any exception, including malformed JSON, is only printed, leaving ValneRia
            // uninitialized even though sandbox and gameObject may already be set.
            e.printStackTrace();
        }
    }

    public static void Start(String scene)
    {
        if (sandbox) {
            Log.d(TAG, "Start, scene: " + scene);
        }
        ValneRia.instance().start(scene);
    }

    public static void Stop(String scene)
    {
        if (sandbox) {
            Log.d(TAG, "Stop, scene: " + scene);
        }
        ValneRia.instance().stop(scene);
    }

    public static void Flush()
    {
        if (sandbox) {
            Log.d(TAG, "Flush");
        }
        ValneRia.instance().flush();
    }

    public static void GetLastAgentData(String scene)
    {
        if (sandbox) {
            Log.d(TAG, "getLastAgentData, name:" + scene);
        }
        if (TextUtils.isEmpty(scene)) {
            return;
        }
        try {
            Set<Map.Entry<String, Double>> report = ValneRia.instance().getLastAgentData(scene).entrySet();
            JSONObject jsonObject = new JSONObject();
            Iterator<Map.Entry<String, Double>> iterator = report.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Double> entry = iterator.next();
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            // The scene comes first, e.g. "fight|{"battery":0.5}", so splitting on the first "|"
            // recovers both parts.
            String csvData = scene + "|" + jsonObject.toString();
            sendMessage(gameObject, "OnGetLastAgentData", csvData);
            if (sandbox) {
                Log.d(TAG, "GetLastAgentData, " + csvData);
            }
        } catch (Exception exception) {
            if (sandbox) {
                Log.d(TAG, "GetLastAgentData, Exception:" + exception.toString());
            }
        }
    }

    /**
     * Never returns null. Falls back to ConfigGetImpl when activityConfig is off or when
     * ValneriaConfigGetImpl throws on configData.
     */
    private static IConfigGet GetConfigGet(boolean activityConfig, String configData) {
        IConfigGet configGet = null;
        // 接入活动配置agent config,判断
        if (activityConfig) {
            try {
                configGet = new ValneriaConfigGetImpl(configData);
            } catch (Exception exception) {
                if (sandbox) {
                    Log.d(TAG, "new ValneriaConfigGetImpl, Exception:" + exception.toString());
                }
            }
        }
        if (configGet == null) {
            configGet = new ConfigGetImpl();
        }
        return configGet;
    }

    private static IMonitor GetAppLogMonitor(boolean activityConfig) {
        IMonitor appLogMonitor;
        // 接入活动config，appLogMonitor上报dummy
        if (activityConfig) {
            appLogMonitor = monitorDummy;
        } else {
            appLogMonitor = new AppLogMonitorImpl();
        }

        return appLogMonitor;
    }

    private static void sendMessage(String gameObject, String callBack, String content) {
        // Messages are dropped while gameObject or callBack is empty or content is null, for
        // example before Init has set gameObject.
        if (TextUtils.isEmpty(gameObject)) {
            return;
        }
        if (TextUtils.isEmpty(callBack)) {
            return;
        }
        if (content == null) {
            return;
        }

        try {
            Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = c.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(c, gameObject, callBack, content);
        } catch (Throwable throwable) {
            // Failures here are logged only in sandbox mode, unlike in GPSDKUnity.
            if (sandbox) {
                Log.e(TAG, "sendMessage, Throwable: " + throwable.toString());
            }
        }
    }

    /**
     * Rewrites report fields per scene and agent from a spec string of comma-separated entries
     * shaped scene|agent|key|value.
     */
    private static class AgentConfigHandler implements IAgentConfigHandler {
        private static final String TAG = "AgentConfigHandler";

        /**
         * Stays null when the spec is empty or has no four-part entry, which modify treats as
         * nothing to change; a repeated scene, agent and key keeps the last value.
         */
        private Map<String/* scene */, Map<String/* agent */, Map<String/* key */, String/* value */>>> sceneConfig;

        private AgentConfigHandler(String s) {
            if (TextUtils.isEmpty(s)) {
                return;
            }
            try {
                String[] itemStringArray = s.split(",");
                for (String item : itemStringArray) {
                    String[] keyAndValue = item.split("\\|");
                    // Entries without exactly four parts are skipped, e.g. "fight|battery|level"
                    // or "a|b|c|d|e"; "fight|battery|level|" also yields three parts, because
                    // split drops trailing empty strings.
                    if (keyAndValue.length != 4) {
                        continue;
                    }
                    if (sceneConfig == null) {
                        sceneConfig = new HashMap<>();
                    }
                    String scene = keyAndValue[0];
                    String agent = keyAndValue[1];
                    String key = keyAndValue[2];
                    String value = keyAndValue[3];
                    Map<String, Map<String, String>> sceneValue = sceneConfig.get(scene);
                    if (sceneValue == null) {
                        sceneValue = new HashMap<>();
                        sceneConfig.put(scene, sceneValue);
                    }
                    Map<String, String> valueValue = sceneValue.get(agent);
                    if (valueValue == null) {
                        valueValue = new HashMap<>();
                        sceneValue.put(agent, valueValue);
                    }
                    valueValue.put(key, value);
                }
            } catch (Throwable throwable) {
                if (sandbox) {
                    Log.e(TAG, "parse config data");
                }
            }
        }

        @Override
        public JSONObject modify(String scene, String agent, JSONObject report) {
            if (TextUtils.isEmpty(scene) || TextUtils.isEmpty(agent) || report == null) {
                return report;
            }
            if (sceneConfig == null) {
                return report;
            }

            try {
                Map<String, Map<String, String>> sceneValue = sceneConfig.get(scene);
                if (sceneValue == null) {
                    return report;
                }
                Map<String, String> valueValue = sceneValue.get(agent);
                if (valueValue == null) {
                    return report;
                }
                Set<Map.Entry<String, String>> valueValueEntrySet = valueValue.entrySet();
                Iterator<Map.Entry<String, String>> iterator = valueValueEntrySet.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Only keys already present in the report are overwritten, and always with the
                    // configured string, so {"temp":41.2} with fight|battery|temp|40 becomes
                    // {"temp":"40"}.
                    if (!report.has(key)) {
                        continue;
                    }
                    report.put(key, value);
                }
            } catch (Throwable e) {
                if (sandbox) {
                    Log.e(TAG, "modify, Exception:" + e.toString());
                }
            }
            return report;
        }
    }
}
