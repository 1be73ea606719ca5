/*
 * Starts crash and ANR capture for the launcher and game processes. init hands the application
 * and the activity class name to com.weltara.sdk.gsdk.crash.GPM.InitJava through
 * AndroidUtile.initGPM, so a build without the crash SDK only logs. GPM reads
 * the channel and client version from AppInfo itself; here they only appear in the debug log.
 */
package com.privotix.unityplugin;

import android.app.Application;
import android.util.Log;

public final class CrashSDKManager {

    private static final String TAG = "CrashSDKManager";

    private static volatile CrashSDKManager mInstance = null;

    private CrashSDKManager() {
    }

    public static CrashSDKManager getInstance() {
        if (mInstance == null) {
            synchronized (CrashSDKManager.class) {
                if (mInstance == null) {
                    mInstance = new CrashSDKManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * GPM ignores a repeated call in the same process, so the launcher and the game activity may
     * both call this.
     */
    public void init(Application application, String activityClass, boolean isGameProcess, String channel, String clientVersion) {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "init, activity: " + activityClass + ", gameProcess: " + isGameProcess
                    + ", channel: " + channel + ", clientVersion: " + clientVersion);
        }

        AndroidUtile.initGPM(application, activityClass, isGameProcess);
    }
}
