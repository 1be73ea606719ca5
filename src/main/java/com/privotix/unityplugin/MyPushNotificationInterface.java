/*
 * A reflective entry point that calls MyPushNotificationImpl.InitRemote by name, so callers
 * compile without a direct reference. A missing class or method, or an error thrown inside
 * InitRemote, is logged and swallowed.
 */
package com.privotix.unityplugin;

import android.util.Log;

import java.lang.reflect.Method;

public class MyPushNotificationInterface {
    static final String TAG = "MyPushNotificationInterface";

    public static void InitRemote(String remoteId, String gameObjectName)
    {
        try {
            Class<?> myClass = Class.forName("com.privotix.unityplugin.MyPushNotificationImpl");
            Method method = myClass.getDeclaredMethod("InitRemote", String.class, String.class);
            method.setAccessible(true);
            method.invoke(null, remoteId, gameObjectName);
        }
        catch (Throwable ex) {
            Log.e(TAG, "InitRemote, Throwable: "+ ex.toString());
        }
    }
}
