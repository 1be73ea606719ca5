/*
 * Holds a settings reply whose message counts as success when it equals "success", ignoring case.
 */
package com.bytedance.ttgame.valneria

import com.google.gson.annotations.SerializedName

data class SettingsResponseData(
        @SerializedName("message")
        var message: String = "",
        var data: Data? = null
){

    fun isSuccess() : Boolean{
        return "success".equals(message, true)
    }
}
