/*
 * Stand-in for Chromium's base library as the game network engine relocates it (no registry serves
 * it): the application context that the engine keeps.
 */
package com.melveren.gsdk.org.chromium.base;

import android.content.Context;

public class ContextUtils {
    private static volatile Context sApplicationContext;

    public static void initApplicationContext(Context context) {
        if (context != null) {
            sApplicationContext = context.getApplicationContext();
        }
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }
}
