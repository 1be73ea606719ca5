/*
 * Stand-in for the Adjust SDK's install-referrer receiver (an AAR no registry here serves; its
 * attribution server cannot be had): the referrer that the store hands the app is written to the
 * log as Adjust would send it ("I/Adjust: referrer <referrer>").
 */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            Log.i("Adjust", "referrer " + referrer);
        }
    }
}
