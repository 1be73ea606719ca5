/*
 * Static facade forwarding to FirebaseInternal: Init loads the project settings and sets up the
 * default app, and GetValue reads them back.
 */
package com.privotix.unityplugin.firebase;

import android.content.Context;

public class FirebaseApp {
    public static void Init(Context context) {
        FirebaseInternal.Init(context);
    }

    public static void GetAppInstanceId(Context context, String gameObjectName) {
        FirebaseInternal.GetAppInstanceId(context, gameObjectName);
    }

    public static String GetValue(String key) {
        return FirebaseInternal.GetValue(key);
    }
}
