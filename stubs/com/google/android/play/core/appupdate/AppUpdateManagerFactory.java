/*
 * Stand-in for Play Core's AppUpdateManagerFactory (com.google.android.play:app-update, an AAR
 * that the build cannot use): hands out the app's update manager.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context.getApplicationContext());
    }
}
