/*
 * Forwards strings by reflection to a configurable static method and reads typed values from an
 * installed IUnityConfig. Report does nothing until both mClazzName and mMethodName are non-empty.
 * Lookups answer null, "" or INVALID_VALUE until setUnityConfig supplies a config.
 */
package com.unity3d.player;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class SDKReporter {
    public static final int INVALID_VALUE = -5555554;
    private static String TAG = "SDKReporter";
    public static String mClazzName = null;
    public static String mMethodName = null;
    private static IUnityConfig s_config = null;

    public static void Report(String s) {
        try{
            // getDeclaredMethod only finds a method declared on that exact class with a single
            // String parameter, and the null receiver means it must be static. Any exception is
            // logged here, not thrown to the caller.
            if (!TextUtils.isEmpty(mClazzName) && !TextUtils.isEmpty(mMethodName)) {
                Class clazz = Class.forName(mClazzName);
                Method method = clazz.getDeclaredMethod(mMethodName, String.class);
                method.invoke(null, s);
            }
        }catch (ClassNotFoundException e){
            Log.e(TAG, "Report, ClassNotFoundException " + e);
        }catch (NoSuchMethodException e){
            Log.e(TAG, "Report, NoSuchMethodException " + e);
        }catch (Exception e){
            Log.e(TAG, "Report, Exception " + e);
        }
    }

    public static void TestSDKReport() {
        Report("UnityEngine-TestSDKReport, testInnerStep");
    }

    /**
     * Only an Integer counts: a config returning the String "3" for a key yields INVALID_VALUE,
     * not 3.
     */
    public static int getInt(String str) {
        Object value = getValue(str);
        if (value != null && (value instanceof Integer)) {
            return ((Integer) value).intValue();
        }
        return INVALID_VALUE;
    }

    public static String getString(String str) {
        Object value = getValue(str);
        return (value == null || !(value instanceof String)) ? "" : (String) value;
    }

    public static Object getValue(String str) {
        if (s_config == null) {
            return null;
        }
        return s_config.getValue(str);
    }

    public static void setUnityConfig(IUnityConfig iUnityConfig) {
        s_config = iUnityConfig;
    }
}
