/*
 * Loads MyAppSetIdImpl by name through reflection and calls its static requestId, so callers reach
 * it without a compile-time reference. Any lookup or invocation error is logged and forwarded to
 * the listener's onFail.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;

public class MyAppSetIdInterface {
    private static final String TAG = "MyAppSetIdInterface";

    public interface TaskListener {
        void onSuccess(String adid);

        void onFail(String errorMsg);
    }

    public static void requestId(Activity activity, TaskListener taskListener) {
        try {
            Class<?> impleClass = Class.forName("com.privotix.unityplugin.MyAppSetIdImpl");
            Method method = impleClass.getDeclaredMethod("requestId", Activity.class, TaskListener.class);
            method.setAccessible(true);
            // The receiver is null because the target method is static.
            method.invoke(null, activity, taskListener);
        } catch (Throwable th) {
            Log.e(TAG, "requestId, Throwable: " + th.toString());
            if (null != taskListener) {
                taskListener.onFail(th.toString());
            }
        }
    }
}
