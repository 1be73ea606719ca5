/*
 * Groups four callback interfaces: one supplies header tags, one takes a named event with JSON
 * details, one takes a throwable, and one returns a debug value by key.
 */
package com.evnoza.tools;

import java.util.Map;

import org.json.JSONObject;

public class BTCListener {

    public interface BTCNetTagListener {
        Map<String, String> getHeaderTag();
    }

    public interface BTCAppLogListener {
        void onEvent(String event, JSONObject eventInfos);
    }

    public interface BTCSlardarListener {
        void onException(Throwable exception);
    }

    public interface BXDebugTools {
        Object getDebugValue(String key);
    }
}
