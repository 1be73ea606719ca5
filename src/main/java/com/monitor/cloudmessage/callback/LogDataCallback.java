/*
 * Handles log requests by time range and log type, with types read from JSON parameters.
 */
package com.monitor.cloudmessage.callback;

import org.json.JSONObject;

public interface LogDataCallback {
    void handleLogData(long startTime, long endTime, String logType, com.bytedance.services.apm.api.i listener);

    void notifyLogDataConsumed(String logType, String result);

    String[] parseLogType(JSONObject params);
}
