/*
 * Stand-in for Google Play services' AppSet (play-services-appset, an AAR that the build cannot
 * use): hands out the client of the app set ID.
 */
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet {
    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient(context.getApplicationContext());
    }
}
