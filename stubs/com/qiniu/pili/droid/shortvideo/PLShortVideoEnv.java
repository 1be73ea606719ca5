/*
 * Stand-in for the Qiniu short-video SDK (com.qiniu.pili.droid.shortvideo, a vendor SDK that no
 * registry serves): the SDK's one-time set-up, which keeps the application context.
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public class PLShortVideoEnv {
    private static volatile Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }
}
