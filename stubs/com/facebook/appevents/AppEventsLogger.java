/*
 * Stand-in for the Facebook SDK's app events (an AAR no registry here serves; Facebook's servers
 * cannot be had): an event is written to the log as it would be sent
 * ("I/AppEvents: <name> <params> app=<app id>").
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i("AppEvents", eventName + " " + parameters + " app=" + FacebookSdk.getApplicationId());
    }
}
