package com.bytedance.ttgame.module.gamevideoplayer.api.glue;

import org.json.JSONObject;

/**
 * Declared in Java so that Kotlin callers read container.settings as a property.
 */
public interface IPlayerInjectContainer {

    /**
     * The settings come back as a JSONObject whose keys are defined by the implementation.
     */
    JSONObject getSettings();

    void sendLog(boolean addPrefix, String eventName, JSONObject eventParams);

}
