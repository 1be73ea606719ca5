/*
 * Static entry points, named for callers such as Unity, that pass each call unchanged to
 * RemotePushInternal, which holds all the logic and state.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;

public class RemotePushManager {

    public static void Init(String gameObjectName) {
        RemotePushInternal.initRemote(gameObjectName);
    }

    public static String GetInstanceIdToken() {
        return RemotePushInternal.getInstanceIdToken();
    }

    public static void checkNotificationOpen(Activity activity, Intent intent) {
        RemotePushInternal.checkNotificationOpen(activity, intent);
    }

    public static void logNotificationOpen() {
        RemotePushInternal.logNotificationOpen();
    }
}
