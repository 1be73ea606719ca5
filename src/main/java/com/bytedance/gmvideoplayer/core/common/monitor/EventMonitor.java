/*
 * Interface for reporting named events with JSON parameters, set up first through init with a
 * Context.
 */
package com.bytedance.gmvideoplayer.core.common.monitor;

import android.content.Context;

import org.json.JSONObject;

public interface EventMonitor {
    void init(Context ctx);
    void report(String eventName, JSONObject params);
    void reportWithExtras(String eventName, JSONObject params, JSONObject platParams, JSONObject logTypeParams);
}
