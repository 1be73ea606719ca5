/*
 * Forwards main-activity lifecycle events to RemotePushManager through reflection, so that this
 * class still loads and runs when that class is absent from the build. Both entry points resolve a
 * static method by name and invoke it with a null receiver; any failure is swallowed and only
 * logged when AppInfo.isDebugMode() is true.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

public class AnalyticsSDK
{
    private static final String  TAG = "AnalyticsSDK";

    public static void onMainActivityCreate(Activity mainActivity, Intent intent)
    {
        // This function need call in MainActivity.onCreate()
        checkFCMNotificationOpen(mainActivity, intent);
    }

    public static void onMainActivityNewIntent(Activity mainActivity, Intent intent)
    {
        // This function need call in MainActivity.onNewIntent()
        checkFCMNotificationOpen(mainActivity, intent);
    }

    /**
     * Passes the activity and intent unchanged; if RemotePushManager or its
     * checkNotificationOpen(Activity, Intent) method is missing, the call is skipped.
     */
    private static void checkFCMNotificationOpen(Activity mainActivity, Intent intent)
    {
        try
        {
            Class  remotePushManagerClass = Class.forName("com.privotix.unityplugin.RemotePushManager");
            Method checkNotificationOpenMethod = remotePushManagerClass.getDeclaredMethod("checkNotificationOpen", android.app.Activity.class, android.content.Intent.class);
            checkNotificationOpenMethod.invoke(null, mainActivity, intent);
        }
        catch(Throwable exception)
        {
            if(AppInfo.isDebugMode())
                Log.d(TAG, "checkFCMNotificationOpen, Exception:" + exception);
        }
    }

    /**
     * Invokes RemotePushManager's no-argument static logNotificationOpen in the same way, with
     * failures only logged in debug mode.
     */
    public static void logNotificationOpen()
    {
        try
        {
            Class  remotePushManagerClass = Class.forName("com.privotix.unityplugin.RemotePushManager");
            Method checkNotificationOpenMethod = remotePushManagerClass.getDeclaredMethod("logNotificationOpen");
            checkNotificationOpenMethod.invoke(null);
        }
        catch(Throwable exception)
        {
            if(AppInfo.isDebugMode())
                Log.d(TAG, "logNotificationOpen, Exception:" + exception);
        }
    }
}
