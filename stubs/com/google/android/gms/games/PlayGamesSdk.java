/*
 * Stand-in for Google Play Games' SDK entry (play-services-games-v2, an AAR the build cannot use).
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private static boolean sInitialized;

    public static void initialize(Context context) {
        sInitialized = true;
    }

    static boolean isInitialized() {
        return sInitialized;
    }
}
