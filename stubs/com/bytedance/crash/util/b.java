/*
 * Stand-in for the crash SDK's process helper: the current process's name, which the host may
 * set.
 */
package com.bytedance.crash.util;

import android.app.Application;

public final class b {
    private static volatile String processName;

    public static String a() {
        String name = processName;
        return name != null ? name : Application.getProcessName();
    }

    public static void setCurProcessName(String name) {
        processName = name;
    }
}
