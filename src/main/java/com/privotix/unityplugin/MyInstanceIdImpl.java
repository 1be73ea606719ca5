/*
 * Static forwarder for token reads and writes; getToken may block up to 3000 ms.
 */
package com.privotix.unityplugin;

public class MyInstanceIdImpl {
    private static final String TAG = "MLSDK-IIdImpl";

    public static void setToken(String token) {
        MyFirebaseInstanceIdService.setToken(token);
    }

    public static String getToken() {
        return MyFirebaseInstanceIdService.getToken();
    }

}
