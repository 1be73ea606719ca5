/*
 * Stand-in for the OPPO HyperBoost SDK's entry (com.oplus.ocs.hyperboost, not served by any
 * registry): one client of the phone's service per process.
 */
package com.oplus.ocs.hyperboost;

import android.content.Context;

public class HyperBoostUnit {
    private static HyperBoostUnitClient sClient;

    public static synchronized HyperBoostUnitClient getHyperBoostClient(Context context) {
        if (sClient == null) {
            sClient = new HyperBoostUnitClient(context.getApplicationContext());
        }
        return sClient;
    }
}
