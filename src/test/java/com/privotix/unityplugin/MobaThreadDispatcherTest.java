/*
 * Checks MobaThreadDispatcher.NewProxyInstance, which wraps a target in a proxy of the given
 * interface. With a Handler each call is posted to that handler's looper; with none it runs at
 * once and returns the target's result, or null if the target throws. A non-interface type yields
 * no proxy.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** J54: an interface's calls handed to a target, on a Handler's thread or at once. */
@RunWith(RobolectricTestRunner.class)
public class MobaThreadDispatcherTest {
    @Test
    public void withAHandlerTheCallRunsLaterOnItsLooper() {
        List<Thread> ran = new ArrayList<>();
        Handler main = new Handler(Looper.getMainLooper());
        // Paused so the posted call stays queued until the idle below.
        shadowOf(Looper.getMainLooper()).pause();

        Runnable proxy = (Runnable) MobaThreadDispatcher.NewProxyInstance(Runnable.class, main, (Runnable) () -> ran.add(Thread.currentThread()));
        proxy.run();
        assertEquals(0, ran.size());

        shadowOf(Looper.getMainLooper()).idle();
        // It then ran exactly once, on the main looper's thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), ran);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void withoutAHandlerTheResultComesBackAndAFailureGivesNull() throws Exception {
        Callable<String> answers = (Callable<String>) MobaThreadDispatcher.NewProxyInstance(Callable.class, null, (Callable<String>) () -> "done");
        Callable<String> fails = (Callable<String>) MobaThreadDispatcher.NewProxyInstance(Callable.class, null, (Callable<String>) () -> {
            throw new IllegalStateException("no");
        });

        assertEquals("done", answers.call());
        // The target's exception is swallowed and the proxy returns null.
        assertNull(fails.call());
        assertNull(MobaThreadDispatcher.NewProxyInstance(String.class, null, "not an interface"));
    }
}
