package com.bytedance.ttgame.valneria

import com.google.gson.annotations.SerializedName

/**
 * Holds the "settings" object that request reads "valneria_config" from.
 */
data class Data constructor(@SerializedName("settings") var settings: Map<String, Any>? = null)
