package com.bytedance.ttgame.module.gamevideoplayer.api.glue

import org.json.JSONObject

interface IPlayerInjectContainer {

    /**
     * The settings come back as a JSONObject whose keys are defined by the implementation.
     */
    fun getSettings() : JSONObject

    fun sendLog(addPrefix: Boolean, eventName: String, eventParams: JSONObject)

}
