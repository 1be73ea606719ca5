/*
 * Exposes the diagnosis and monitoring calls to a Unity game as capitalized instance methods and
 * forwards each one to the GNASDKManager singleton. Init parses a JSON string into fields, builds
 * a GameSdkAbsAdapter once whose getters read those fields live, and initializes the manager with
 * it. Results go back to C# as JSON strings through UnityPlayer.UnitySendMessage, which is looked
 * up by reflection. They are addressed to the game object named in Init and to a method name the
 * caller supplies. Init must therefore run before any result can reach a game object, and
 * SetLogReportListener must run before log events are forwarded.
 */
package com.weltara.sdk.gsdk.gnasdk.unity;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.gsdk.ttnet.diagnosis.IDiagnosisCallback;
import com.weltara.sdk.gsdk.gnasdk.GNASDKManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chromium.gsdk.engine.GameSdkAbsAdapter;
import org.json.JSONObject;

public final class GNASDKUnity {
    private static final String TAG = "GNASDKUnity";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile GNASDKUnity sInstance = null;

    private Activity mActivity = null;
    /**
     * Static because the static sendMessage helpers and the anonymous adapter read it as
     * GNASDKUnity.mGameObjectName. It stays null until Init parses JSON, and Init sets it to ""
     * when the key is missing.
     */
    private static String mGameObjectName = null;
    /**
     * When null or empty, the adapter's sendAppMonitorEvent drops every log event instead of
     * forwarding it.
     */
    private String mLogReportGameObjectMethodName = null;

    /**
     * Built on the first Init that passes the appId check and reused afterwards, so it stays bound
     * to that first Activity.
     */
    private GameSdkAbsAdapter mGameSdkAbsAdapter = null;
    private String mAppId = "";
    private String mDeviceId = "";
    private String mChannel = "";
    private String mAppName = "";
    private String mUserId = "";
    /**
     * Returned by the adapter's getVersionCode. Init replaces it with the JSON's versionCode, or
     * with an empty string when that key is absent.
     */
    private String mVersionCode = "16991001";
    private String mVersionName = "";
    /**
     * The three TNC host fields are never reassigned in this class and are only returned by the
     * adapter getters.
     */
    private String mTNCHoseFirst = "tnc16-alisg.isnssdk.com";
    private String mTNCHoseSecond = "tnc16-alisg.byteoversea.com";
    private String mTNCHoseThird = "tnc16-useast1a.isnssdk.com";

    public static GNASDKUnity getInstance() {
        if (sInstance == null) {
            synchronized (GNASDKUnity.class) {
                if (sInstance == null) {
                    sInstance = new GNASDKUnity();
                }
            }
        }
        return sInstance;
    }

    // 如果想设置SandBox
    public void SetSandbox(boolean isSandbox) {
        // Stored on the manager, and every sandbox check in this class reads that flag.
        GNASDKManager.getInstance().setSandbox(isSandbox);
    }

    /**
     * 设置日志回调
     *
     * @param gameObjectMethodName 回调方法名
     */
    public void SetLogReportListener(String gameObjectMethodName) {
        if (GNASDKManager.getInstance().isSandbox()) {
            Log.d(TAG, "SetLogReportListener, gameObjectMethodName: " + gameObjectMethodName);
        }

        // Only the method name is stored; the target object is the game object named in Init.
        this.mLogReportGameObjectMethodName = gameObjectMethodName;
    }

    /**
     * 初始化
     *
     * @param parametersJsonStr 包含appId、deviceId、gameObjectName等参数的json字符串
     */
    public void Init(Activity activity, String parametersJsonStr) {
        // Returns before touching any field, so the values from an earlier Init remain in effect.
        if (parametersJsonStr == null || parametersJsonStr.isEmpty()) {
            if (GNASDKManager.getInstance().isSandbox()) {
                Log.e(TAG, "Init, parametersJsonStr is null or empty");
            }
            return;
        }

        if (GNASDKManager.getInstance().isSandbox()) {
            Log.d(TAG, "Init, parametersJsonStr: " + parametersJsonStr);
        }

        // optString does not throw, so once the JSON parses, every field below is overwritten,
        // with "" for any missing key. A malformed string throws in the constructor and leaves all
        // fields as they were.
        try {
            JSONObject jsonObject = new JSONObject(parametersJsonStr);
            mAppId = jsonObject.optString("appId", "");
            mDeviceId = jsonObject.optString("deviceId", "");
            mGameObjectName = jsonObject.optString("gameObjectName", "");
            mChannel = jsonObject.optString("channel", "");
            mAppName = jsonObject.optString("appName", "");
            mUserId = jsonObject.optString("userId", "");
            mVersionName = jsonObject.optString("versionName", "");
            mVersionCode = jsonObject.optString("versionCode", "");
        } catch (Throwable throwable) {
            if (GNASDKManager.getInstance().isSandbox()) {
                Log.e(TAG, "Init, Throwable: " + throwable.toString());
            }
        }

        // Checked after parsing, so an Init without appId returns before storing the activity or
        // creating the adapter. Because malformed JSON leaves the fields unchanged, a repeat Init
        // with bad JSON still passes using the previous appId.
        if (mAppId == null || mAppId.isEmpty()) {
            if (GNASDKManager.getInstance().isSandbox()) {
                Log.e(TAG, "Init, " + "mAppId is null or empty");
            }
            return;
        }

        mActivity = activity;

        // The getters below read the outer fields on every call instead of copying them, so a
        // later successful Init changes what the already-created adapter reports.
        if (mGameSdkAbsAdapter == null) {
            mGameSdkAbsAdapter = new GameSdkAbsAdapter(mActivity) {
                @Override
                public String getDeviceId() {
                    return mDeviceId;
                }

                @Override
                public String getUserId() {
                    return mUserId;
                }

                @Override
                public String getAppId() {
                    return mAppId;
                }

                @Override
                public String getAppName() {
                    return mAppName;
                }

                @Override
                public String getChannel() {
                    return mChannel;
                }

                @Override
                public String getVersionCode() {
                    return mVersionCode;
                }

                @Override
                public String getVersionName() {
                    return mVersionName;
                }

                @Override
                public String getTNCHostFirst() {
                    return mTNCHoseFirst;
                }

                @Override
                public String getTNCHostSecond() {
                    return mTNCHoseSecond;
                }

                @Override
                public String getTNCHostThird() {
                    return mTNCHoseThird;
                }

                // Wraps each event as {"logType": ..., "logContent": ...} and forwards it to the
                // registered Unity method. Every failure is caught, so no exception propagates
                // back into the SDK.
                @Override
                public void sendAppMonitorEvent(String logContent, String logType) {
                    try {
                        String jsonStr = "";
                        try {
                            HashMap<String, Object> jsonMap = new HashMap<>();
                            jsonMap.put("logType", logType);
                            jsonMap.put("logContent", logContent);
                            jsonStr = new JSONObject(jsonMap).toString();
                        } catch (Throwable throwable) {
                            Log.e(TAG, "sendAppMonitorEvent, jsonObject, Throwable: " + throwable.toString());
                        }

                        // Falls back to an empty JSON object when serialization threw, so Unity
                        // never receives an empty payload from here.
                        if (TextUtils.isEmpty(jsonStr)) {
                            jsonStr = "{}";
                        }

                        // Checked after the JSON is built, so events are serialized even when no
                        // listener is set and are then discarded.
                        if (mLogReportGameObjectMethodName == null || mLogReportGameObjectMethodName.isEmpty()) {
                            if (GNASDKManager.getInstance().isSandbox()) {
                                Log.e(TAG, "sendAppMonitorEvent, " + "logContent: " + logContent + ", logType" + logType + ", mLogReportGameObjectMethodName is null or empty");
                            }
                            return;
                        }

                        GNASDKUnity.sendMessage(GNASDKUnity.mGameObjectName, mLogReportGameObjectMethodName, jsonStr);
                    } catch (Throwable throwable) {
                        if (GNASDKManager.getInstance().isSandbox()) {
                            Log.e(TAG, "sendAppMonitorEvent, Exception: " + throwable);
                        }
                    }
                }

                @Override
                public List<String> getClsReportHosts() {
                    return null;
                }

                @Override
                public List<String> getClsSettingHosts() {
                    return null;
                }
            };
        }
        // Runs on every Init that passes the appId check, not just the first, and hands the same
        // adapter to the manager each time.
        GNASDKManager.getInstance().init(mGameSdkAbsAdapter);
    }

    /**
     * 注意：
     * 1.创建TTNet网络诊断请求。
     * 2.当Target和Targets都不为空的时候，优先使用Targets。
     *
     * @param jsonStr
     * reqType（int）                     请求类型，默认为1
     * target（String）                   网络诊断的目标地址
     * targets（String）                  网络诊断的目标地址，多个地址使用"|"分隔，
     * netDetectType（int）               探测类型，默认为1
     * multiNetAction（int）              探测行为，默认为0
     * timeout（int）                     超时时长，默认是10000ms
     *
     * @return 是否创建成功
     */
    public boolean CreateNetDiagnosis(String jsonStr) {
        if (GNASDKManager.getInstance().isSandbox()) {
            Log.d(TAG, "CreateNetDiagnosis");
        }

        // Copies only the keys present in the JSON, so the manager applies its defaults for the
        // others. optString turns a JSON number such as 5000 into "5000" for parseInt, while
        // 5000.5 becomes "5000.5" and makes the manager return false.
        try {
            HashMap<String, String> parameters = new HashMap<>();
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("reqType")) {
                parameters.put("reqType", jsonObject.optString("reqType", ""));
            }
            if (jsonObject.has("target")) {
                parameters.put("target", jsonObject.optString("target", ""));
            }
            if (jsonObject.has("targets")) {
                parameters.put("targets", jsonObject.optString("targets", ""));
            }
            if (jsonObject.has("netDetectType")) {
                parameters.put("netDetectType", jsonObject.optString("netDetectType", ""));
            }
            if (jsonObject.has("multiNetAction")) {
                parameters.put("multiNetAction", jsonObject.optString("multiNetAction", ""));
            }
            if (jsonObject.has("timeout")) {
                parameters.put("timeout", jsonObject.optString("timeout", ""));
            }
            return GNASDKManager.getInstance().createNetDiagnosisRequest(parameters);
        } catch (Throwable throwable) {
            if (GNASDKManager.getInstance().isSandbox()) {
                Log.e(TAG, "CreateNetDiagnosis, Exception: " + throwable);
            }
            // A JSON parse failure here yields the same false result as a failed request creation
            // in the manager.
            return false;
        }
    }

    /**
     * 发起诊断请求，需在{@link #CreateNetDiagnosis}后调用.
     *
     * @param gameObjectMethodName 诊断完成后接收结果的Unity方法名
     */
    public void StartNetDiagnosis(String gameObjectMethodName) {
        // If no request was created, the manager returns without storing or calling this callback,
        // so gameObjectMethodName never receives anything.
        GNASDKManager.getInstance().startNetDiagnosisRequest(new IDiagnosisCallback() {
            @Override
            public void onDiagnosisComplete(String report) {
                if (GNASDKManager.getInstance().isSandbox()) {
                    Log.d(TAG, "StartNetDiagnosis, onDiagnosisComplete, report: " + report);
                }

                // A null or empty report yields "{}", otherwise {"report": "..."}. The result is
                // sent to the game object named in Init and to the method name captured from the
                // outer call.
                HashMap<String, Object> jsonMap = new HashMap<>();
                if (!TextUtils.isEmpty(report)) {
                    jsonMap.put("report", report);
                }

                String jsonStr = "";
                try {
                    jsonStr = new JSONObject(jsonMap).toString();
                } catch (Throwable throwable) {
                    Log.e(TAG, "StartNetDiagnosis JsonObjectToString Exception: " + throwable);
                }
                GNASDKUnity.sendMessage(GNASDKUnity.mGameObjectName, gameObjectMethodName, jsonStr);
            }
        });
    }

    /**
     * 取消诊断请求。
     */
    public void CancelNetDiagnosis() {
        GNASDKManager.getInstance().cancelNetDiagnosisRequest();
    }

    /**
     * 对当前诊断请求执行附加命令，需在{@link #CreateNetDiagnosis}后调用
     */
    public void DoExtraCommandNetDiagnosis(String key, String value) {
        GNASDKManager.getInstance().doExtraCommandNetDiagnosisRequest(key, value);
    }

    /**
     * 设置额外信息，需在{@link #CreateNetDiagnosis}后调用
     */
    public void SetUserExtraInfoNetDiagnosis(String value) {
        GNASDKManager.getInstance().setUserExtraInfo(value);
    }

    /**
     * 上报用户日志
     */
    public void ReportUserLog(String log) {
        GNASDKManager.getInstance().reportUserLog(log);
    }

    /**
     * 开始端到端游戏监控。
     * 一次游戏只需要调用一次{@link #MonitorBegin}和一次{@link #MonitorEnd}，期间可调用{@link #DoDiagnosisDuringGaming}。
     * 注意：游戏已经处于监控中时，如果再开始新的监控，会直接return掉，不会开始新的端到端监控。
     *
     * @param taskId 一次游戏请求的任务id
     * @param params json字符串
     */
    public void MonitorBegin(String taskId, String params) {
        // Forwarded unchanged; the manager ignores it while a monitoring session is already
        // active.
        GNASDKManager.getInstance().monitorBegin(taskId, params);
    }

    /**
     * 游戏进行过程中的诊断，仅在监控中有效
     *
     * @param params 传给TTGameDiagnosisService的参数
     */
    public void DoDiagnosisDuringGaming(String params) {
        GNASDKManager.getInstance().doDiagnosisDuringGaming(params);
    }

    /**
     * 结束游戏监控
     *
     * @param params 传给TTGameDiagnosisService的参数，可为空
     **/
    public void MonitorEnd(String params) {
        // A null or empty params selects the service's no-argument monitorEnd inside the manager.
        GNASDKManager.getInstance().monitorEnd(params);
    }

    /**
     * 将一个Map转为json字符串
     *
     * @param jsonMap 需要转为json的Map
     * @return json字符串
     */
    private static String getJsonFromHashMap(Map<String, Object> jsonMap) {
        // Serializes the map with JSONObject; when that throws, the empty string is what gets
        // returned.
        String jsonStr = "";
        try {
            jsonStr = new JSONObject(jsonMap).toString();
        } catch (Throwable throwable) {
            Log.e(TAG, "getJsonFromHashMap, JsonParse Throwable: " + throwable.toString());
        }

        if (jsonStr == null) {
            jsonStr = "{}";
        }
        return jsonStr;
    }

    /**
     * 将执行方法的结果回传给Unity
     *
     * @param gameObjectName   发送给Unity Component的名称
     * @param gameObjectMethod 发送给Unity Component的方法名，一般为接口名
     * @param jsonMap          发送给Unity Component的数据
     */
    private static void sendMessage(String gameObjectName, String gameObjectMethod, Map<String, Object> jsonMap) {
        // Serializes the map through getJsonFromHashMap and delegates to the string overload.
        sendMessage(gameObjectName, gameObjectMethod, getJsonFromHashMap(jsonMap));
    }

    private static void sendMessage(String gameObjectName, String gameObjectMethod, String jsonStr) {
        // A null payload is replaced by "{}", so UnitySendMessage always receives a string.
        if (jsonStr == null) {
            jsonStr = "{}";
        }

        try {
            // UnityPlayer is looked up by name, so this class compiles and loads without the Unity
            // classes. Outside a Unity player the lookup throws and the error is only logged.
            Class<?> unityClass = Class.forName("com.unity3d.player.UnityPlayer");
            if (unityClass != null) {
                Method sendMessageMethod = unityClass.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
                // The receiver is null because UnitySendMessage is invoked as a static method;
                // errors here are logged regardless of the sandbox flag.
                sendMessageMethod.invoke(null, gameObjectName, gameObjectMethod, jsonStr);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "sendMessage, Throwable: " + throwable.toString());
        }
    }
}
