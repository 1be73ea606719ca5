/*
 * Hook that receives an agent's config for a scene and agent name and returns the config to use,
 * possibly null.
 */
package com.bytedance.ttgame.valneria.core

import org.json.JSONObject

/**
 * 用于修改Agent config
 */
interface IAgentConfigHandler {
    fun modify(sceneName: String, agentName: String, agentConfigIn: JSONObject?): JSONObject?
}
