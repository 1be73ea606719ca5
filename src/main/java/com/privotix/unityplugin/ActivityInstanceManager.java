/*
 * Remembers the activity that set up the plugin's environment, so that helpers running before
 * UnityPlayer.currentActivity is assigned (or in a process without the Unity player) can still
 * reach an activity. Only a weak reference is kept, so a destroyed activity is not held in memory;
 * once it is gone, GetCurrentActivity falls back to UnityPlayer.currentActivity.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;

public class ActivityInstanceManager {
    private static final String TAG = "MLSDK-ActivityInstanceManager";

    private static volatile WeakReference<Activity> sActivityRef = null;

    public static void SetupEnvironment(Activity activity) {
        if (activity == null) {
            Log.e(TAG, "SetupEnvironment, activity is null");
            return;
        }
        sActivityRef = new WeakReference<Activity>(activity);
        DeviceEnvironment.setContext(activity.getApplicationContext());
    }

    public static Activity GetCurrentActivity() {
        WeakReference<Activity> ref = sActivityRef;
        Activity activity = (ref != null) ? ref.get() : null;
        if (activity != null && !activity.isFinishing()) {
            return activity;
        }
        Activity unityActivity = UnityBridge.getCurrentActivity();
        return (unityActivity != null) ? unityActivity : activity;
    }
}
