package com.unity3d.player;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

/**
 * What the app sends to Unity while a test runs, from any thread (the UnityPlayer stand-in prints
 * each message). Waiting lets the main looper and the app's clock run.
 */
public final class UnityMessages implements AutoCloseable {
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    public UnityMessages() {
        System.setOut(new PrintStream(captured, true));
    }

    /** Waits up to 5 s for "object method message" and gives all messages so far. */
    public String await(String message) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!text().contains("UnitySendMessage " + message + "\n") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return text();
    }

    private String text() {
        return captured.toString().replace("\r", "");
    }

    @Override
    public void close() {
        System.setOut(out);
    }
}
