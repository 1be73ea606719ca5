/*
 * Runs initGPM for the Unity activity class and records success in a static flag so later calls
 * return early.
 */
package com.weltara.sdk.gsdk;

import android.app.Application;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.MobaGameUnityActivity;
import com.privotix.unityplugin.Utile;

public class GSDKProcCall {
    private static boolean done = false;

    public static void onCreate() {
        try {
            if (done) {
                return;
            }

            Application application = Utile.getApplication();
            if (application == null) {
                return;
            }

            AndroidUtile.initGPM(application, MobaGameUnityActivity.class.getCanonicalName(), false);

            // Set only after initGPM returns, so a call that finds no Application or throws will
            // try again next time.
            done = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
