/*
 * Stand-in for the install receiver of Google's ad conversion-tracking SDK (a jar no registry here
 * serves; its conversion server cannot be had): the referrer of the install is written to the log
 * as the SDK would report it ("I/GoogleConversionReporter: install referrer <referrer>").
 */
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            Log.i("GoogleConversionReporter", "install referrer " + referrer);
        }
    }
}
