/*
 * Stand-in for the crash SDK's monitor registry: the host app's monitor, null before Npth.init.
 */
package com.bytedance.crash.monitor;

public final class h {
    private static volatile a current;

    public static a a() {
        return current;
    }

    public static void set(a monitor) {
        current = monitor;
    }
}
