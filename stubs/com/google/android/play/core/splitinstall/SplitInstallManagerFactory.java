/*
 * Stand-in for Play Core's split install (an AAR on Google's repository, not served here): one
 * SplitInstallManager per process. See SplitInstallManager.
 */
package com.google.android.play.core.splitinstall;

import android.content.Context;

public class SplitInstallManagerFactory {
    private static SplitInstallManager manager;

    public static synchronized SplitInstallManager create(Context context) {
        if (manager == null) {
            manager = new SplitInstallManager(context.getApplicationContext());
        }
        return manager;
    }
}
