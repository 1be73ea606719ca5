/*
 * Stand-in for the Adjust SDK's entry point (an AAR no registry here serves; its attribution
 * server cannot be had): a deep link that the app opened is written to the log as Adjust would
 * report it ("I/Adjust: deeplink <url>").
 */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public class Adjust {
    public static void processDeeplink(AdjustDeeplink deeplink, Context context) {
        Log.i("Adjust", "deeplink " + deeplink.getUrl());
    }
}
