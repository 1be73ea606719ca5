/*
 * Stand-in for the game network engine's native library (libssgamesdkcronet, absent here) behind
 * GameSdkContext's JNI bridge: configs and context adapters are handles; initialising a context
 * on the init thread makes that thread its network thread and completes its init; a user log of a
 * diagnosis goes out as the monitor event "net_diagnosis_user_log". It calls the context back as
 * the native side does, on the context's private up-call methods.
 */
package com.melveren.gsdk.net.impl;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

final class GameSdkContextJni implements GameSdkContext.Natives {
    private static final String TAG = "GameSdkContextJni";
    private static final GameSdkContextJni INSTANCE = new GameSdkContextJni();
    private final AtomicLong handles = new AtomicLong();

    static GameSdkContext.Natives get() {
        return INSTANCE;
    }

    @Override
    public long createGameSdkContextAdapter(long gameSdkContextConfig) {
        return gameSdkContextConfig == 0 ? 0 : handles.incrementAndGet();
    }

    @Override
    public long createGameSdkContextConfig(boolean verboseLoggingEnabled, String storagePath, int defaultThreadPriority) {
        Log.i(TAG, "config: storage " + storagePath + ", thread priority " + defaultThreadPriority);
        return handles.incrementAndGet();
    }

    @Override
    public void setGetDomainDefaultJSON(long gameSdkConfig, String getDomainDefaultJSON) {
    }

    @Override
    public int setMinLogLevel(int loggerLevel) {
        return loggerLevel;
    }

    @Override
    public void initRequestContextOnInitThread(long gameSdkContextAdapter, GameSdkContext caller) {
        upCall(caller, "initNetworkThread");
        upCall(caller, "onContextInitCompleted");
    }

    @Override
    public void destroy(long gameSdkContextAdapter, GameSdkContext caller) {
    }

    @Override
    public void reportNetDiagnosisUserLog(long gameSdkContextAdapter, GameSdkContext caller, String netDiagnId) {
        upCall(caller, "onSendAppMonitorEvent", "net_diagnosis_user_log", netDiagnId);
    }

    private static void upCall(GameSdkContext caller, String name, String... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            Method method = GameSdkContext.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(caller, (Object[]) args);
        } catch (Exception e) {
            Log.e(TAG, name + ": " + e);
        }
    }
}
