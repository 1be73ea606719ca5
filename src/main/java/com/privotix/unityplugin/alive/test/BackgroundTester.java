/*
 * Runs at most one background thread that executes a BackgroundWorker, and keeps the thread and
 * the worker in static fields shared by both calls. start registers the worker for the
 * application's activity lifecycle callbacks before it starts the thread, so the worker receives
 * pause and resume events. stop unregisters the worker and interrupts the thread.
 */
package com.privotix.unityplugin.alive.test;

import android.app.Activity;
import android.util.Log;

import com.privotix.unityplugin.Utile;

public class BackgroundTester {
    private static final String TAG = "alive_tester";

    private static Thread thread = null;
    private static BackgroundWorker runner = null;
    public static void start(Activity activity, long period, long expired) {
        if (Utile.isDebug()) {
            Log.d(TAG, "start");
        }

        // A second start is ignored while a thread is recorded, so the period and expiry passed to
        // the first call stay in effect.
        if (null != thread) {
            return;
        }

        try {
            runner = new BackgroundWorker(activity, period, expired);
            activity.getApplication().registerActivityLifecycleCallbacks(runner);
            thread = new Thread(runner);
            thread.setName(TAG);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.d(TAG, "start, Exception:" + t);
            }
        }
    }

    public static void stop(Activity activity) {
        if (Utile.isDebug()) {
            Log.d(TAG, "stop");
        }

        if (null == thread) {
            return;
        }

        try {
            activity.getApplication().unregisterActivityLifecycleCallbacks(runner);
            thread.interrupt();
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.d(TAG, "stop, Exception:" + t);
            }
        }

        // The field is cleared even if unregistering or interrupting threw, so a later start can
        // launch a new thread.
        thread = null;
    }
}
