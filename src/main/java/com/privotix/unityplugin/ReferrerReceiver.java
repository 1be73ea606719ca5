/*
 * Handles an install-referrer broadcast by logging its referrer extra and then passing the same
 * context and intent to the Adjust receiver and to Google's conversion-tracking receiver in turn.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.ads.conversiontracking.InstallReceiver;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // Each of the three steps has its own catch, so a failure in logging or in one receiver
        // still lets the later ones run.
        try {
            Bundle extras = intent.getExtras();
            Log.d("ReferrerReceiver", "referrer: " + (extras != null ? extras.getString("referrer") : ""));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            new AdjustReferrerReceiver().onReceive(context, intent);
        } catch (Throwable t2) {
            t2.printStackTrace();
        }
        try {
            new InstallReceiver().onReceive(context, intent);
        } catch (Throwable t3) {
            t3.printStackTrace();
        }
    }
}
