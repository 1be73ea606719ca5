/*
 * Picks and installs an activity extension at start-up. init reads the string resource
 * MLSDK_UnityActivity_Ext for a class name, falling back to UnityActivityExtDefault, and creates
 * that class through its no-argument constructor. It then lets the subclass supply its splash
 * video and registers the instance as an event listener of MobaGameUnityActivity. Subclasses
 * differ mainly in initSplashVideo and may override the beforeCreate and afterCreate hooks.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.privotix.unityplugin.splashvideo.ISplashVideo;

public abstract class UnityActivityExt extends GameActivityEventListener {

    private static final String TAG = "UnityActivityExt";

    protected ISplashVideo mSplashVideo = null;
    protected ISplashVideo getSplashVideo() {
        return mSplashVideo;
    }

    public static UnityActivityExt init(Activity activity) {
        UnityActivityExt unityActivityExt = null;
        String strClass = "com.privotix.unityplugin.UnityActivityExtDefault";
        Resources r = activity.getResources();
        int i = r.getIdentifier("MLSDK_UnityActivity_Ext", "string", activity.getPackageName());
        // getIdentifier returns 0 when the resource does not exist, which keeps the default class.
        if (i > 0) {
            strClass = r.getString(i);
        }

        try {
            Object obj = Class.forName(strClass).newInstance();
            if ((obj instanceof UnityActivityExt)) {
                unityActivityExt = (UnityActivityExt) obj;
            }
            else {
                Log.e(TAG, String.format("%s class type error.", strClass));
                return null;
            }

            // Runs before registration, so the splash video is set before the listener can receive
            // any event.
            unityActivityExt.mSplashVideo = unityActivityExt.initSplashVideo(activity);

            Class<?> mobaGameUnityActivity = Class.forName("com.privotix.unityplugin.MobaGameUnityActivity");
            mobaGameUnityActivity.getDeclaredMethod("AddGameActivityEventListener", GameActivityEventListener.class).invoke(null, unityActivityExt);
        }
        catch(Throwable t) {
            Log.d(TAG, "init, Exception:" + t.toString());
            return null;
        }

        return unityActivityExt;
    }

    public void beforeCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void afterCreate(Activity activity, Bundle savedInstanceState) {
    }

    protected abstract ISplashVideo initSplashVideo(Activity activity);
}
