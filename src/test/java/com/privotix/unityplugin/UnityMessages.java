package com.privotix.unityplugin;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the messages that the Unity stand-in prints ("UnitySendMessage object method message"),
 * from any thread, until closed; the waits run the paused main looper meanwhile.
 */
public final class UnityMessages implements AutoCloseable {
    private final PrintStream original = System.out;
    private final List<String> lines = new ArrayList<>();

    public UnityMessages() {
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                original.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                synchronized (lines) {
                    lines.add(line.toString());
                }
                line.reset();
            }
        }, true));
    }

    /** The texts sent so far to object.method, in order. */
    public List<String> of(String object, String method) {
        String prefix = "UnitySendMessage " + object + " " + method + " ";
        List<String> found = new ArrayList<>();
        synchronized (lines) {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    found.add(line.substring(prefix.length()));
                }
            }
        }
        return found;
    }

    /** Waits until object.method has been sent count texts, or the time is up; returns them all. */
    public List<String> await(String object, String method, int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (of(object, method).size() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return of(object, method);
    }

    /** The first text sent to object.method within the time, or null. */
    public String await(String object, String method, long millis) throws InterruptedException {
        List<String> found = await(object, method, 1, millis);
        return found.isEmpty() ? null : found.get(0);
    }

    /** All that the work prints, the Unity stand-in's messages among it. */
    public static String printed(Runnable work) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            work.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Override
    public void close() {
        System.setOut(original);
    }
}
