/*
 * Forwards three app-control calls by reflection to com.privotix.unityplugin.AndroidUtileImpl, so
 * this class holds no compile-time reference to it. Each method looks up the class and its
 * declared method by name and exact parameter types on every call, and invokes it with its
 * arguments unchanged. Any failure is caught as a Throwable and only logged, so callers never see
 * it: a missing class or method, or an exception thrown by the target.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;

public class AndroidUtileInterface {
    private static final String TAG = "MobaGame-AndroidUtileInterface";

    public static void ExitGame(Activity activity) {
        try {
            Class<?> clazz = Class.forName("com.privotix.unityplugin.AndroidUtileImpl");
            Method method = clazz.getDeclaredMethod("ExitGame", Activity.class);
            method.setAccessible(true);
            // A null receiver works only for a static target; an instance method would throw here
            // and the error would be logged.
            method.invoke(null, activity);
        } catch (Throwable e) {
            Log.e(TAG, "ExitGame, Throwable: " + e.toString());
        }
    }

    public static void ReStart(Activity activity, int delayMilliscond) {
        try {
            Class<?> clazz = Class.forName("com.privotix.unityplugin.AndroidUtileImpl");
            Method method = clazz.getDeclaredMethod("ReStart", Activity.class, int.class);
            method.setAccessible(true);
            method.invoke(null, activity, delayMilliscond);
        } catch (Throwable e) {
            Log.e(TAG, "ReStart, Throwable: " + e.toString());
        }
    }

    public static void ReStartByThanos(Activity activity, int delayMilliscond) {
        try {
            Class<?> clazz = Class.forName("com.privotix.unityplugin.AndroidUtileImpl");
            Method method = clazz.getDeclaredMethod("ReStartByThanos", Activity.class, int.class);
            method.setAccessible(true);
            method.invoke(null, activity, delayMilliscond);
        } catch (Throwable e) {
            Log.e(TAG, "ReStartByThanos, Throwable: " + e.toString());
        }
    }
}
