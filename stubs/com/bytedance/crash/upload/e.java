/*
 * Stand-in for the crash SDK's log-type rule: a report's log type is its crash type's name; see
 * com.bytedance.crash.Npth.
 */
package com.bytedance.crash.upload;

import com.bytedance.crash.CrashType;

import org.json.JSONObject;

public final class e {
    public static String a(CrashType type, JSONObject header) {
        return type.getName();
    }
}
