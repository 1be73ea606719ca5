/*
 * Supplies a parsed ConfigProtocol or null, and may throw JSONException.
 */
package com.bytedance.ttgame.valneria.adapter

import org.json.JSONException

interface IConfigGet {
    @Throws(JSONException::class)
    fun request(): ConfigProtocol?
}
