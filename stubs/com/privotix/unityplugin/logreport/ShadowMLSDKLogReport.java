/*
 * Stand-in for the native methods of MLSDKLogReport (libmlsdk_logreport.so, absent here): a
 * Robolectric shadow, registered in robolectric.properties for the tests and the start, that
 * delivers the log records in Java. init keeps an app's device id and its servers (the ip:port
 * pairs, then the domain:port pairs, then the fallback pairs that setEnvironment gave); setUserInfo
 * keeps the user fields. send hands each record, in order, to one background thread, which writes
 * it as one JSON line {"appId","deviceId",user fields,"logName","logData"} to the first server
 * that takes the connection; a record that no server takes is logged and dropped. Before init,
 * send refuses. The logcat switch turns on a log line per delivered record; the log file, the
 * persistent data-file cache and config changes are not kept by this stand-in.
 */
package com.privotix.unityplugin.logreport;

import android.util.Log;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(value = MLSDKLogReport.class, isInAndroidSdk = false)
public class ShadowMLSDKLogReport {
    private static final String TAG = "MLSDKLogReport";

    private static final Map<Integer, JSONObject> sInit = new ConcurrentHashMap<>();
    private static final Map<Integer, JSONObject> sEnvironment = new ConcurrentHashMap<>();
    private static final Map<Integer, JSONObject> sUserInfo = new ConcurrentHashMap<>();
    private static volatile boolean sLogcat = false;
    private static final ExecutorService sSender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MLSDKLogReport-send");
        t.setDaemon(true);
        return t;
    });

    @Resetter
    public static void reset() {
        sInit.clear();
        sEnvironment.clear();
        sUserInfo.clear();
        sLogcat = false;
    }

    @Implementation
    protected static void nativeSetLogcatEnabled(boolean enabled, int appId) {
        sLogcat = enabled;
    }

    @Implementation
    protected static void nativeSetLogcatFileEnabled(boolean enabled, int appId) {
    }

    @Implementation
    protected static void nativeSetPersistentDir(int appId, String value) {
    }

    @Implementation
    protected static void nativeSetEnvironment(int appId, String value) throws Exception {
        sEnvironment.put(appId, new JSONObject(value));
    }

    @Implementation
    protected static void nativeChangeConfig(int appId, String value) {
    }

    @Implementation
    protected static void nativeSetUserInfo(int appId, String value) throws Exception {
        sUserInfo.put(appId, new JSONObject(value));
    }

    @Implementation
    protected static boolean nativeInit(int appId, String value) throws Exception {
        sInit.put(appId, new JSONObject(value));
        return true;
    }

    @Implementation
    protected static boolean nativeSend(final int appId, String value) throws Exception {
        JSONObject init = sInit.get(appId);
        if (init == null) {
            Log.w(TAG, "send, appId: " + appId + ", not init");
            return false;
        }
        JSONObject log = new JSONObject(value);
        final JSONObject record = new JSONObject();
        record.put("appId", appId);
        record.put("deviceId", init.optString("deviceId"));
        JSONObject user = sUserInfo.get(appId);
        if (user != null) {
            for (String key : new String[] {"zoneId", "accountId", "level"}) {
                record.put(key, user.opt(key));
            }
        }
        record.put("logName", log.optString("logName"));
        record.put("logData", log.optString("logData"));

        final List<String> servers = new ArrayList<>();
        JSONObject environment = sEnvironment.get(appId);
        for (String pairs : new String[] {init.optString("strIPPortPairs"), init.optString("strDomainPortPairs"),
                environment == null ? "" : environment.optString("strFallbackIPPortPairs"),
                environment == null ? "" : environment.optString("strFallbackDomainPortPairs")}) {
            if (!pairs.isEmpty()) {
                servers.addAll(Arrays.asList(pairs.split(",")));
            }
        }
        sSender.execute(() -> deliver(servers, record.toString() + "\n"));
        return true;
    }

    private static void deliver(List<String> servers, String line) {
        for (String server : servers) {
            int colon = server.lastIndexOf(':');
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))), 1000);
                OutputStream out = socket.getOutputStream();
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (sLogcat) {
                    Log.d(TAG, "send, to: " + server + ", " + line.trim());
                }
                return;
            } catch (Throwable e) {
                Log.w(TAG, "send, to: " + server + ", Throwable: " + e.toString());
            }
        }
        Log.e(TAG, "send, no server took: " + line.trim());
    }
}
