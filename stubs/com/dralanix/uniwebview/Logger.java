/*
 * Stand-in for the UniWebView plugin's Logger (a commercial Unity plugin, not served): its log, of
 * which the code uses the critical level, written to the Android log.
 */
package com.dralanix.uniwebview;

import android.util.Log;

public class Logger {
    private static final Logger INSTANCE = new Logger();

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void critical(String message) {
        Log.e("UniWebView", "<UniWebView-Android> " + message);
    }
}
