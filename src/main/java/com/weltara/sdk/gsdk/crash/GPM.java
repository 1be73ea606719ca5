/*
 * Wraps a native crash-reporting service for a Unity game. InitConfig saves settings from a JSON
 * string to a private SharedPreferences file, and InitJava later reads them back through
 * loadLocalConfig, builds a CrashInitConfig and starts the service on the main thread. All state
 * lives in static fields shared by every method; mainHandler also acts as the initialized flag, so
 * AddCustomParams, AddTags and SetScriptStackCallback do nothing until InitJava has passed its
 * enable check. Three listener fields receive service callbacks: they cache device ids, drop a
 * marker file after each uploaded crash and report failed network requests.
 */
package com.weltara.sdk.gsdk.crash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.crash.CrashType;
import com.bytedance.crash.upload.CrashUploadHandler;
import com.bytedance.ttgame.module.crash.CrashInitConfig;
import com.bytedance.ttgame.module.crash.CrashService;
import com.bytedance.ttgame.module.crash.IScriptCallback;
import com.bytedance.ttgame.module.crash.OnDeviceConfigReadyListener;
import com.bytedance.ttgame.module.crash.OnNetworkClientListener;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.Utile;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class GPM {
    private static final String TAG = "GPM";
    /**
     * Gates every log call in the class; set by SetDebug or by the "debug" key passed to
     * InitConfig.
     */
    private static boolean DEBUG = false;
    private static int serverRegion = 20;
    private static String appName;
    private static String appVersion;
    private static String appVersionCode;
    private static String updateVersionCode;
    private static boolean enable;
    private static String appId;
    private static String zoneId;
    private static String userId;
    private static String channel;
    private static String _deviceId;
    private static String _installId;
    /**
     * Application context set first thing in InitJava; most public methods return early while it
     * is null.
     */
    private static Context sContext;
    /**
     * Created once by InitJava, and only when enabled; runOnMainThread drops every task while it
     * is null.
     */
    private static Handler mainHandler;
    private static boolean enableNewAnrMonitor;
    /**
     * Becomes true only after CrashService init returns without an exception.
     */
    private static boolean running;
    /**
     * Preference file name; the keys below are written by InitConfig and SetEnable and read by
     * loadLocalConfig, so the key strings must match on both sides.
     */
    private static final String SP_GPM = "__gpm__";
    private static final String SP_GPM_APPID = "appid";
    private static final String SP_GPM_ZONEID = "zoneid";
    private static final String SP_GPM_USERID = "userid";
    private static final String SP_GPM_CHANNEL = "channel";
    private static final String SP_GPM_SERVERREGION = "serverRegion";
    private static final String SP_GPM_APP_NAME = "appName";
    private static final String SP_GPM_APP_VERSION = "app_version";
    private static final String SP_GPM_APP_VERSION_CODE = "version_code";
    private static final String SP_GPM_UPDATE_VERSION_CODE = "update_version_code";
    private static final String SP_GPM_ENABLE = "enable";
    /**
     * Read through Utile.GetSharedPreferences instead of the sp handle in loadLocalConfig; only
     * the value "1" turns on both the new ANR monitor and the ANR check.
     */
    private static final String SP_GPM_ENABLE_NEWANRMONITOR = "__gpm__enableNewAnrMonitor";

    /**
     * Maps a library file name ending in ".so" to its build id; filled only by the synchronized
     * ReadBuildid.
     */
    private static Map<String, String> buildid = new HashMap<String, String>();

    public static void SetDebug(final boolean debug) {
        DEBUG = debug;
    }

    /**
     * Settings from InitConfig and SetEnable are read once here, so they only take effect if
     * written before this call.
     */
    public static void InitJava(final Application application,
                                final String unityActivity, final boolean gameProcess) {

        try {
            sContext = application.getApplicationContext();
            if (sContext == null) {
                return;
            }

            loadLocalConfig(sContext);

            // When disabled, mainHandler stays null, so every later call routed through
            // runOnMainThread is dropped.
            if (!enable) {
                return;
            }

            if (mainHandler != null) {
                //多次调用GPM.Init接口
                return;
            }

            // Must exist before runOnMainThread is called, because that helper drops the task
            // while mainHandler is null.
            mainHandler = new Handler(Looper.getMainLooper());

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        CrashInitConfig.Builder builder = new CrashInitConfig.Builder();
                        builder.aid(appId)
                                .channel(channel)
                                .gameActivityName(unityActivity)
                                .serverRegion(serverRegion)
                                .debug(DEBUG)
                                .userId(userId)
                                .appName(appName)
                                .isGameProcess(gameProcess)
                                .deviceConfigReadyListener(onDeviceConfigReadyListener)
                                .crashUploadHandler(crashUploadHandler)
                                .networkClientListener(onNetworkClientListener)
                                .enableNewAnrMonitor(enableNewAnrMonitor)
                                .enableAnrCheck(enableNewAnrMonitor); //anrcheck依赖于：enableNewAnrMonitor


                        // appVersionCode still equals "1" here mainly when loadLocalConfig found
                        // no usable package version name; in that case the service receives no
                        // version params.
                        if (!"1".equals(appVersionCode)) {
                            Map<String, Object> params = new HashMap<>();
                            params.put(SP_GPM_APP_VERSION, appVersion);
                            params.put(SP_GPM_APP_VERSION_CODE, appVersionCode);
                            params.put(SP_GPM_UPDATE_VERSION_CODE, updateVersionCode);
                            builder.params(params);
                        }

                        CrashInitConfig config = builder.build();
                        CrashService.getInstance().init(application, config);
                        GPM.running = true;

                    } catch (Exception e) {
                        // Failures inside the task are only logged; mainHandler is already set, so
                        // calling InitJava again returns early and does not retry.
                        if (DEBUG) {
                            Log.e(TAG, "Init 1, Exception:" + e.toString());
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (DEBUG) {
                Log.e(TAG, "Init 0, Exception:" + e.toString());
            }
        }
    }

    /**
     * Parses a JSON object and saves each field, with defaults for missing keys; static fields are
     * not touched, so the values apply at the next loadLocalConfig. Only "debug" takes effect
     * immediately.
     */
    public static void InitConfig(Activity activity, String parameter) {
        if (DEBUG) {
            Log.d(TAG, "CrashInitConfig, parameter: " + parameter);
        }

        if (TextUtils.isEmpty(parameter)) {
            return;
        }

        try {
            JSONObject obj = new JSONObject(parameter);
            // A missing "debug" key yields false and overrides any earlier SetDebug(true).
            DEBUG = obj.optInt("debug", 0) == 1;

            SharedPreferences sp = activity.getSharedPreferences(SP_GPM, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(SP_GPM_APPID, obj.optString("appId", "6571"));
            editor.putString(SP_GPM_ZONEID, obj.optString("zoneId", "0"));
            editor.putString(SP_GPM_USERID, obj.optString("userId", "0"));
            editor.putString(SP_GPM_CHANNEL, obj.optString("channel", "and_usa"));
            // Kept in its own try so a bad value skips only this key: {"serverRegion":"x"} leaves
            // the stored region unchanged while the other keys are still written.
            try {
                editor.putInt(SP_GPM_SERVERREGION, Integer.parseInt(obj.optString("serverRegion", "20")));
            } catch (Exception ee) {
                if (DEBUG) {
                    Log.e(TAG, "CrashInitConfig, Exception: " + ee.toString());
                }
            }

            editor.putString(SP_GPM_APP_NAME, obj.optString("appName", "Game"));
            editor.putString(SP_GPM_APP_VERSION, obj.optString("appVersion", "1.0"));
            editor.putString(SP_GPM_APP_VERSION_CODE, obj.optString("appVersionCode", "1"));
            editor.putString(SP_GPM_UPDATE_VERSION_CODE, obj.optString("updateVersionCode", "1"));
            // apply updates the in-memory preferences at once and writes to disk later, so a
            // following InitJava in the same process sees the new values.
            editor.apply();
        } catch (Exception e) {
            if (DEBUG) {
                Log.e(TAG, "CrashInitConfig, Exception: " + e.toString());
            }
        }
    }

    /**
     * Only 1 enables; any other value disables. Does nothing before InitJava has set sContext, and
     * takes effect at the next loadLocalConfig, which may still override it when appVersionCode is
     * "1".
     */
    public static void SetEnable(int enable) {
        if (sContext == null) {
            return;
        }

        SharedPreferences sp = sContext.getSharedPreferences(SP_GPM, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SP_GPM_ENABLE, enable == 1);
        editor.apply();
    }

    /**
     * Converts every top-level JSON value to a string with optString, so {"a":2} becomes "a" ->
     * "2". The work runs on the main thread, and invalid JSON is only logged.
     */
    public static void AddCustomParams(final String parameter) {

        if (sContext == null) {
            return;
        }

        if (TextUtils.isEmpty(parameter)) {
            return;
        }


        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(parameter);
                    Iterator<String> iterator = obj.keys();

                    if (null == iterator) {
                        return;
                    }

                    Map<String, String> map = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        map.put(key, obj.optString(key));
                    }

                    //{"test1": "test1", "test2": "2"}
                    CrashService.getInstance().addCustomParams(map);
                } catch (Throwable e) {
                    if (DEBUG) {
                        Log.e(TAG, "AddCustomParams, Exception:" + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Same JSON-to-string-map conversion as AddCustomParams, but the map goes to addTags.
     */
    public static void AddTags(final String parameter) {

        if (sContext == null) {
            return;
        }

        if (TextUtils.isEmpty(parameter)) {
            return;
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(parameter);
                    Iterator<String> iterator = obj.keys();

                    if (null == iterator) {
                        return;
                    }

                    Map<String, String> map = new HashMap<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        map.put(key, obj.optString(key));
                    }

                    //{"test1": "test1", "test2": "2"}
                    CrashService.getInstance().addTags(map);
                } catch (Throwable e) {
                    if (DEBUG) {
                        Log.e(TAG, "AddTags, Exception:" + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Copies the saved settings into the static fields. The defaults here match those InitConfig
     * writes, except channel, which defaults to empty so the AppInfo channel fallback below can
     * apply.
     */
    private static void loadLocalConfig(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_GPM, Context.MODE_PRIVATE);

        enable = sp.getBoolean(SP_GPM_ENABLE, true);
        appId = sp.getString(SP_GPM_APPID, "6571");
        zoneId = sp.getString(SP_GPM_ZONEID, "0");
        userId = sp.getString(SP_GPM_USERID, "0");
        channel = sp.getString(SP_GPM_CHANNEL, "");
        serverRegion = sp.getInt(SP_GPM_SERVERREGION, 20);
        appName = sp.getString(SP_GPM_APP_NAME, "Game");

        appVersion = sp.getString(SP_GPM_APP_VERSION, "1.0");
        appVersionCode = sp.getString(SP_GPM_APP_VERSION_CODE, "1");
        updateVersionCode = sp.getString(SP_GPM_UPDATE_VERSION_CODE, "1");
        enableNewAnrMonitor = "1".equals(Utile.GetSharedPreferences(context, SP_GPM_ENABLE_NEWANRMONITOR, "0"));

        if ("1".equals(appVersionCode)) {
            try {
                // Overrides the saved enable flag: false when the device's default country equals
                // Locale.US's country, true otherwise. If reading the locale throws, the saved
                // value stays.
                enable = !Locale.US.getCountry().equals(Locale.getDefault().getCountry());
            } catch (Throwable e) {
            }
            if (!enable) {
                // Returning here skips the version-name and external-version handling, so the
                // remaining fields keep their saved values.
                return;
            }

            String versionName = readAppVersionName(context);
            if (!TextUtils.isEmpty(versionName)) {
                appVersion = versionName;
                // Dots are stripped to form the code, for example "2.10.3" becomes "2103".
                appVersionCode = versionName.replace(".", "");
            }
        }

        //ExternalClientVersion
        String version = com.privotix.unityplugin.AppInfo.getExternalClientVersion();
        // A successful reflective no-arg call replaces the value from the direct call above; a
        // failure leaves that value in place.
        try {
            version = (String) AppInfo.class.getDeclaredMethod("getExternalClientVersion").invoke(null);
        } catch (Exception ee) {
        }

        if (TextUtils.isEmpty(version)) {
            try {
                // Tried only when the value is still empty, using a one-String overload called
                // with "".
                version = (String) AppInfo.class.getDeclaredMethod("getExternalClientVersion", String.class).invoke(null, "");
            } catch (Exception ee) {
            }
        }

        if (!TextUtils.isEmpty(version)) {
            // For example an external version "1.0.5" becomes update version code "105".
            updateVersionCode = version.replace(".", "");
        }

        if (TextUtils.isEmpty(channel)) {
            channel = com.privotix.unityplugin.AppInfo.getChannel();
        }

        if (DEBUG) {
            Log.d(TAG, "loadLocalConfig, enable:" + enable + "\tappId:" + appId + "\tzoneId:" + zoneId
                    + "\tuserId:" + userId + "\tchannel:" + channel + "\tserverRegion:" + serverRegion + " appName:" + appName
                    + " appVersion:" + appVersion + " appVersionCode:" + appVersionCode + " updateVersionCode:"
                    + updateVersionCode);
        }
    }

    /**
     * Returns the id supplied by onDeviceConfigReadyListener, or "" until that callback has run;
     * never returns null.
     */
    public static String GetDeviceId() {
        if (DEBUG) {
            Log.d(TAG, "GetDeviceId: " + _deviceId);
        }

        if (TextUtils.isEmpty(_deviceId)) {
            return "";
        }

        return _deviceId;
    }

    public static String GetInstallId() {
        if (DEBUG) {
            Log.d(TAG, "GetInstallId: " + _installId);
        }

        if (TextUtils.isEmpty(_installId)) {
            return "";
        }

        return _installId;
    }

    /**
     * A null callback is ignored. The service only receives the callback if InitJava ran with the
     * service enabled, because the task is routed through runOnMainThread.
     */
    public static void SetScriptStackCallback(final IScriptCallback callback) {
        if (sContext == null) {
            return;
        }
        if (callback == null) {
            return;
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CrashService.getInstance().setScriptStackCallback(callback);
            }
        });
    }


    /**
     * Chooses a fixed label and file name by crash type: ANR goes to "ML-ANR.temp", every other
     * type to "ML-UncaughtException.temp". Only the label is written, not the trace, on a new
     * thread per call.
     */
    private static void writeCrashInfo(CrashType type) {

        if (type == null) {
            return;
        }

        if (sContext == null) {
            return;
        }

        final String fData;
        final String fFileName;

        if (CrashType.ANR == type) {
            fData = "anrTrace: ";
            fFileName = "ML-ANR.temp";
        } else {
            fData = "stackTrace: ";
            fFileName = "ML-UncaughtException.temp";
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Resolved by reflection each time; any failure is only logged and does not
                    // affect the upload callback.
                    Method method = Utile.class.getDeclaredMethod("saveToCacheFile",
                            Context.class,
                            String.class,
                            String.class);
                    method.invoke(null, sContext, fData, fFileName);
                } catch (Throwable e) {
                    if (DEBUG) {
                        Log.e(TAG, "writeCrashInfo, Exception: " + e.toString());
                    }
                }
            }
        }).start();
    }

    private static OnDeviceConfigReadyListener onDeviceConfigReadyListener = new OnDeviceConfigReadyListener() {
        @Override
        public void onUpdate(String deviceId, String iid) {
            if (DEBUG) {
                Log.d(TAG, String.format("onDeviceConfigReadyListener, onUpdate, deviceId:%s,installId:%s", deviceId, iid));
            }

            // Ids are stored before the reflective step, so GetDeviceId and GetInstallId work even
            // if caching to player prefs fails.
            GPM._deviceId = deviceId;
            GPM._installId = iid;

            // Cache the device id in the Unity player prefs
            try {
                Class cls = Class.forName("com.privotix.unityplugin.ActivityInstanceManager");
                Method method = cls.getDeclaredMethod("GetCurrentActivity");
                // The current activity comes from a static accessor; if it cannot be found or
                // returns the wrong type, the catch below ends the caching step.
                Activity activity = (Activity) method.invoke(null);

                Class cls1 = Class.forName("com.privotix.unityplugin.UnityPlayerPrefs");
                Method method1 = cls1.getDeclaredMethod("setString", Activity.class, String.class, String.class, boolean.class);
                method1.invoke(null, activity, "__GSDK_CachedDID__", _deviceId, false);

            } catch (Throwable e) {
                if (DEBUG) {
                    Log.d(TAG, "OnDeviceConfigReadyListener, onUpdate, Exception:" + e);
                }
            }
        }
    };

    private static CrashUploadHandler crashUploadHandler = new CrashUploadHandler() {
        @Override
        public void afterUploadOne(CrashType crashType, CrashInfo crashInfo) {

            // Called by the service after each crash upload; null arguments skip the marker file.
            if (null == crashType || null == crashInfo) {
                return;
            }

            if (DEBUG) {
                Log.d(TAG, String.format("crashUploadHandler, afterUploadOne type:%s\tinfo:%s",
                        crashType.toString(), crashInfo.toString()));
            }

            writeCrashInfo(crashType);
        }
    };

    /**
     * Reports only failed service requests, and only while the "__gpm__report_off" preference
     * reads "0".
     */
    private static OnNetworkClientListener onNetworkClientListener = new OnNetworkClientListener() {
        @Override
        public void onFinished(Map<String, String> map) {

            if (null == sContext) {
                return;
            }

            try {
                Context context = sContext.getApplicationContext();
                Method method = Utile.class.getDeclaredMethod("GetSharedPreferences", Context.class, String.class);

                String off = (String) method.invoke(null, context, "__gpm__report_off");
                if (!off.equals("0")) {
                    return;
                }

                method.invoke(null, context, "reportBasicInfo");

                Class cls = Class.forName("com.lanrevo.sdk.SDKReportClient");
                // Looked up before the map checks, so if this class is absent the exception is
                // caught and nothing is sent.
                Method sendError = cls.getDeclaredMethod("SendError", String.class);

                if (null == map || map.isEmpty()) {
                    return;
                }

                Object vv = map.get("success");
                if (null == vv) {
                    return;
                }

                // parseBoolean is true only for "true" in any letter case; anything else, such as
                // "0", is treated as a failed request and reported.
                boolean result = Boolean.parseBoolean(vv.toString());
                if (result) {
                    return;
                }

                // A missing "url" entry makes the URL constructor throw, and the catch below ends
                // the call.
                URL url = new URL(map.get("url"));
                String host = url.getHost();
                String file = url.getPath();

                if (TextUtils.isEmpty(host)) {
                    return;
                }

                if (null == file) file = "";

                // Builds "0&" followed by the full URL, the host and the path, each URL-encoded so
                // an "&" inside them cannot split the fields; a path "/a b" is sent as "%2Fa+b".
                String hs = "0&" + URLEncoder.encode(url.toString(), "UTF-8") + "&" + URLEncoder.encode(host, "UTF-8") + "&" + URLEncoder.encode(file, "UTF-8");
                sendError.invoke(null, hs);
            } catch (Exception e) {
                if (DEBUG) {
                    Log.e(TAG, "OnNetworkClientListener, onFinished, Exception: " + e.toString());
                }
            }

        }
    };

    private static String readAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String versionValue = info.versionName;
            if (!TextUtils.isEmpty(versionValue)) {
                String[] vns = versionValue.split("\\.");
                int minIndex = Math.min(vns.length, 3);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < minIndex; i++) {
                    if (i != 0) {
                        sb.append('.');
                    }
                    sb.append(vns[i]);
                }
                versionName = sb.toString();
            }

        } catch (Throwable ee) {
            if (DEBUG) {
                Log.d(TAG, "readAppVersionName, Exception: " + ee.toString());
            }
        }
        return versionName;
    }

    /**
     * Runs the task inline when already on the main thread and posts it otherwise. Tasks are
     * dropped while mainHandler is null, that is before InitJava or when it was disabled.
     */
    private static void runOnMainThread(Runnable runnable) {

        if (null == mainHandler) {
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Synchronized because buildid is a plain HashMap. Existence is checked on soFilePath, but the
     * key is soname plus ".so", so "libgame" is stored as "libgame.so"; a repeated call overwrites
     * the earlier value. It does not depend on InitJava.
     */
    public static synchronized void ReadBuildid(final String soname, final String soFilePath) {
        String soFileName = soname + ".so";

        File soFile = new File(soFilePath);
        if (!soFile.exists()) {
            if (DEBUG) {
                Log.d(TAG, "ReadBuildid, soname: " + soFileName + " no found ");
            }
            return;
        }

        String value = CrashService.getInstance().getSoFileBuildId(soFilePath);
        // An empty result or "Unknown" means the build id could not be read, and nothing is
        // stored.
        if (TextUtils.isEmpty(value) || "Unknown".equals(value)) {
            //无法读取
            if (DEBUG) {
                Log.d(TAG, "ReadBuildid, soname: " + soFileName + " cannot read buildid ");
            }
            return;
        }

        if (DEBUG) {
            Log.d(TAG, String.format("ReadBuildid, soname: %s, buildid: %s ", soFileName, value));
        }

        buildid.put(soFileName, value);
    }
}
