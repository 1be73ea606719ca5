package com.privotix.unityplugin;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The app's main thread under LooperMode INSTRUMENTATION_TEST, where its looper runs by itself (the
 * app re-enters Looper.loop() from a main-thread message, so a paused looper would never hand
 * control back): work is posted there, and the app's clock moves on while the work waits for it.
 */
final class MainThread {
    private MainThread() {
    }

    static <T> T call(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Handler(Looper.getMainLooper()).post(task);
        for (int i = 0; i < 10 && !task.isDone(); i++) {
            Thread.sleep(10);
        }
        while (!task.isDone()) {
            step();
        }
        return task.get();
    }

    /** Moves the app's clock on by 50 ms and gives its threads a moment to run. */
    static void step() throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        Thread.sleep(10);
    }
}
