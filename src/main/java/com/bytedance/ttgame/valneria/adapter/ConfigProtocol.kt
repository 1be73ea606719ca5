/*
 * Parses a JSON config string as a JSONObject, treats it as valid only when min_version,
 * preference, agent and scene are all present, and prints back the original text.
 */
package com.bytedance.ttgame.valneria.adapter

import org.json.JSONException
import org.json.JSONObject

class ConfigProtocol @Throws(JSONException::class) constructor(data: String) : JSONObject(data) {
    private val content: String = data

    fun checkValid(): Boolean {
        return this.has("min_version")
                && this.has("preference")
                && this.has("agent")
                && this.has("scene")
    }

    override fun toString(): String {
        return content
    }
}
