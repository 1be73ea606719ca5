/*
 * Stand-in for the crash SDK's memory dumper: the Java heap's figures under "memory_info".
 */
package com.bytedance.crash.dumper;

import org.json.JSONObject;

public final class MemoryInfo {
    public static void a(JSONObject json) {
        Runtime runtime = Runtime.getRuntime();
        try {
            json.put("memory_info", new JSONObject().put("java_total", runtime.totalMemory())
                    .put("java_free", runtime.freeMemory()).put("java_max", runtime.maxMemory()));
        } catch (Exception ignored) {
            // Nothing to add.
        }
    }
}
