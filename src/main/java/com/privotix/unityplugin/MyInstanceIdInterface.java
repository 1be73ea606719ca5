/*
 * Forwards token writes and reads through reflection to the static setToken and getToken methods
 * of MyInstanceIdImpl, which are looked up by name on each call, so callers need no compile-time
 * link to that class and any lookup or invocation failure is only logged.
 */
package com.privotix.unityplugin;

import android.util.Log;

import java.lang.reflect.Method;

public class MyInstanceIdInterface {
    private static final String TAG = "MyInstanceIdInterface";

    /**
     * set token
     */
    public static void setToken(String token) {
        try {
            Class<?> myClass = Class.forName("com.privotix.unityplugin.MyInstanceIdImpl");
            Method method = myClass.getDeclaredMethod("setToken", String.class);
            method.setAccessible(true);
            // The null receiver works because the target is static, and an exception thrown inside
            // it arrives wrapped and is caught below.
            method.invoke(null, token);
        }
        catch (Throwable ex) {
            Log.e(TAG, "setToken, Throwable: "+ ex.toString());
        }
    }

    /**
     * get token
     */
    public static String getToken() {
        String token = "";
        try {
            Class<?> myClass = Class.forName("com.privotix.unityplugin.MyInstanceIdImpl");
            Method method = myClass.getDeclaredMethod("getToken");
            method.setAccessible(true);
            Object result = method.invoke(null);
            // A null result throws here, so the method then returns the empty string.
            token = result.toString();
        }
        catch (Throwable ex) {
            Log.e(TAG, "getToken, Throwable: "+ ex.toString());
        }

        return token != null ? token : "";
    }
}
