/*
 * Stand-in for Chromium's base library as the game network engine relocates it (no registry serves
 * it): its logger over android.util.Log; messages take String.format arguments, and a Throwable
 * last argument is logged with its stack.
 */
package com.melveren.gsdk.org.chromium.base;

public class Log {
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;

    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    public static void i(String tag, String message, Object... args) {
        android.util.Log.i(tag, format(message, args), throwable(args));
    }

    public static void e(String tag, String message, Object... args) {
        android.util.Log.e(tag, format(message, args), throwable(args));
    }

    private static Throwable throwable(Object[] args) {
        return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    private static String format(String message, Object[] args) {
        return args.length == 0 ? message : String.format(message, args);
    }
}
