/*
 * Stand-in for the crash SDK's worker: one background looper for its uploads; see
 * com.bytedance.crash.Npth.
 */
package com.bytedance.crash.runtime;

import android.os.Handler;
import android.os.HandlerThread;

public final class n {
    private static Handler handler;

    public static synchronized Handler getDefaultHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("npth-default");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
