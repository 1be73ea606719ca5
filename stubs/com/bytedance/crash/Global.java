/*
 * Stand-in for the crash SDK's process-wide state: whether this is a native (non-game) process
 * and when the app started; see Npth.
 */
package com.bytedance.crash;

public final class Global {
    private static volatile boolean isNative;
    private static volatile long appStartTime = System.currentTimeMillis();

    public static void b(boolean nativeProcess) {
        isNative = nativeProcess;
    }

    static boolean isNative() {
        return isNative;
    }

    static void appStarted(long time) {
        appStartTime = time;
    }

    public static long g() {
        return appStartTime;
    }
}
