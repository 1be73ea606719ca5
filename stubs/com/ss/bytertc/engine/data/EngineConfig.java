/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * the engine's settings. See RTCEngine.
 */
package com.ss.bytertc.engine.data;

import android.content.Context;

import org.json.JSONObject;

public class EngineConfig {
    public Context context;
    public String appID;
    public JSONObject parameters;
    public boolean isGameScene;
    public String nativeLoadPath;
}
