/*
 * Stand-in for Google Play services' AppSetIdInfo: the app set ID that a request gave.
 */
package com.google.android.gms.appset;

public class AppSetIdInfo {
    private final String mId;

    AppSetIdInfo(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
