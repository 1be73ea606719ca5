/*
 * Stand-in for the crash SDK's filter: a crash is reported only when it answers true; see Npth.
 */
package com.bytedance.crash;

public interface ICrashFilter {
    boolean onJavaCrashFilter(Throwable throwable, Thread thread);

    boolean onNativeCrashFilter(String stack, String thread);
}
