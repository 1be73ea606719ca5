/*
 * Default extension, used when no MLSDK_UnityActivity_Ext resource names another class; it
 * supplies SplashVideoDefault, and its create hooks only write a log line while
 * AppInfo.isDebugMode() is true.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.privotix.unityplugin.splashvideo.ISplashVideo;
import com.privotix.unityplugin.splashvideo.SplashVideoDefault;

public class UnityActivityExtDefault extends UnityActivityExt{

    private static final String TAG = "UnityActivityExtDefault";

    @Override
    protected ISplashVideo initSplashVideo(Activity activity) {
        return new SplashVideoDefault();
    }

    @Override
    public void beforeCreate(Activity activity, Bundle savedInstanceState) {
        super.beforeCreate(activity, savedInstanceState);

        if(AppInfo.isDebugMode()) {
            Log.d(TAG, "beforeCreate");
        }
    }

    @Override
    public void afterCreate(Activity activity, Bundle savedInstanceState) {
        super.afterCreate(activity, savedInstanceState);

        if(AppInfo.isDebugMode()){
            Log.d(TAG, "afterCreate");
        }
    }
}
