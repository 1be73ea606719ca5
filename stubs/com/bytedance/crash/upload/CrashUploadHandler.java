/*
 * Stand-in for the crash SDK's upload hook: told of each report after it was uploaded; see
 * com.bytedance.crash.Npth.
 */
package com.bytedance.crash.upload;

import com.bytedance.crash.CrashType;

import org.json.JSONObject;

public abstract class CrashUploadHandler {
    private static volatile CrashUploadHandler handler;

    public static void set(CrashUploadHandler uploadHandler) {
        handler = uploadHandler;
    }

    public static CrashUploadHandler get() {
        return handler;
    }

    public abstract void afterUploadOne(CrashType crashType, CrashInfo crashInfo);

    /** What was uploaded: the log type and the report. */
    public static class CrashInfo {
        public final String logType;
        public final JSONObject body;

        public CrashInfo(String logType, JSONObject body) {
            this.logType = logType;
            this.body = body;
        }

        @Override
        public String toString() {
            return logType + " " + body;
        }
    }
}
