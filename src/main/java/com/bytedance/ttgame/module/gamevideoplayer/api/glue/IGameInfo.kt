/*
 * Declares a builder for game identity values (app, server and role ids, plus any key) that
 * returns itself for chaining and converts to a JSONObject.
 */
package com.bytedance.ttgame.module.gamevideoplayer.api.glue

import org.json.JSONObject

interface IGameInfo {
    companion object{
        const val KEY_APP_ID = "app_id"
        const val KEY_SERVER_ID = "server_id"
        const val KEY_ROLE_ID = "role_id"
    }

    fun setAppId(appId: String?) : IGameInfo

    fun setRoleId(roleId: String?) : IGameInfo

    fun setServerId(serverId: String?) : IGameInfo

    fun set(key: String, value: Any?) : IGameInfo

    fun toJSONObject() : JSONObject
}
