/*
 * Stand-in for the anti-cheat SDK (com.bytedance.gameprotect, a vendor SDK that no registry
 * serves; its native protection and its server cannot be had). After init, isEmulator looks at
 * the build's own marks of an emulator (a generic or emulator fingerprint, model or product, the
 * goldfish/ranchu/vbox86 hardware, the QEMU pipe) off the caller's thread and answers within the
 * timeout, with the device's brand; before init, or past the timeout, it fails. The user and
 * device info, the priority and risk reports are kept and logged: no server receives them.
 */
package com.bytedance.gameprotect;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GameProtect {
    private static final String TAG = "GameProtect";
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();
    private static final Map<String, String> DEVICE_INFO = new ConcurrentHashMap<>();
    private static volatile UserConfig config;
    private static volatile int priority;

    public static void init(UserConfig userConfig) {
        config = userConfig;
        Log.i(TAG, "init app " + userConfig.appId + ", region " + userConfig.region + ", sandbox " + userConfig.sandbox);
    }

    public static void setUserInfo(int type, String value, long valid, String extra) {
        Log.i(TAG, "user info " + type + " " + value);
    }

    public static void setDeviceInfo(String key, String value) {
        DEVICE_INFO.put(key, value);
        Log.i(TAG, "device info " + key + " " + value);
    }

    public static void setPriority(int value) {
        priority = value;
    }

    public static void startGPInterface() {
        Log.i(TAG, "protection started: " + (config != null));
    }

    public static void reportRiskInfo(String info) {
        Log.i(TAG, "risk info " + info);
    }

    public static void isEmulator(IEmulatorCallback callback, long timeout) {
        if (config == null) {
            callback.OnFailure("GameProtect is not initialised");
            return;
        }
        WORKER.execute(() -> {
            Future<Boolean> check = WORKER.submit(GameProtect::looksLikeEmulator);
            try {
                boolean emulator = check.get(timeout, TimeUnit.MILLISECONDS);
                callback.OnSuccess(emulator, Build.BRAND);
            } catch (Exception e) {
                check.cancel(true);
                callback.OnFailure("emulator check failed: " + e);
            }
        });
    }

    private static boolean looksLikeEmulator() {
        String fingerprint = String.valueOf(Build.FINGERPRINT).toLowerCase(Locale.ROOT);
        String model = String.valueOf(Build.MODEL).toLowerCase(Locale.ROOT);
        String product = String.valueOf(Build.PRODUCT).toLowerCase(Locale.ROOT);
        String hardware = String.valueOf(Build.HARDWARE).toLowerCase(Locale.ROOT);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || model.contains("emulator") || model.contains("android sdk built for")
                || product.startsWith("sdk") || product.contains("emulator")
                || hardware.equals("goldfish") || hardware.equals("ranchu") || hardware.equals("vbox86")
                || new File("/dev/qemu_pipe").exists();
    }
}
