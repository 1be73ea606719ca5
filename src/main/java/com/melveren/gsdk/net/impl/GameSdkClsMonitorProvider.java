/*
 * Forwards two logging calls to an adapter class that is looked up by name at run time, so this
 * code needs no compile-time link to it. Each call repeats the class and method lookup by
 * reflection. Any failure is logged under TAG and then swallowed, whether the class is absent, the
 * signature does not match, or the adapter itself throws.
 */
package com.melveren.gsdk.net.impl;

import com.melveren.gsdk.org.chromium.base.Log;
import com.melveren.gsdk.org.chromium.base.annotations.JNINamespace;

import java.lang.reflect.Method;

@JNINamespace("cronet")
public final class GameSdkClsMonitorProvider {
    private static final String TAG = "GameSdkClsMonitorProvider";
    private static final String ADAPTER_CLASS_NAME = "org.chromium.gsdk.engine.GameSdkClsMonitorAdapter";

    public static void sendClsLog(byte[] bytes, String userKey, boolean netSuccess) {
        try {
            Class clazz = Class.forName(ADAPTER_CLASS_NAME);
            Method method = clazz.getDeclaredMethod("sendClsLog", byte[].class, String.class, boolean.class);
            method.invoke(clazz, bytes, userKey, netSuccess);
        } catch (Exception e) {
            Log.e(TAG, "sendClsLog not impl, " + e.getMessage());
        }
    }

    public static boolean initClsSdk(String[] urls, String[] topicIds, String[] sourceNames) {
        try {
            Class clazz = Class.forName(ADAPTER_CLASS_NAME);
            Method method = clazz.getDeclaredMethod("initClsSdk", String[].class, String[].class, String[].class);
            // If the adapter returns null, unboxing it throws a NullPointerException; the catch
            // handles that like any other failure, so the method returns false.
            return (Boolean) method.invoke(clazz, urls, topicIds, sourceNames);
        } catch (Exception e) {
            Log.e(TAG, "initClsSdk not impl, " + e.getMessage());
        }
        return false;
    }
}
