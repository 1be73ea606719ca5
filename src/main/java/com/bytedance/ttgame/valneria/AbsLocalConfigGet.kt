/*
 * Builds a configuration locally instead of fetching it: request gathers min_version, preference,
 * agent and scene from the overridable methods into one JSON object, wraps its string form in a
 * ConfigProtocol and logs it. Subclasses must supply agent and scene, while the version defaults
 * to 1 and preference to a fixed set.
 */
package com.bytedance.ttgame.valneria

import com.bytedance.ttgame.valneria.adapter.ConfigProtocol
import com.bytedance.ttgame.valneria.adapter.IConfigGet
import com.bytedance.ttgame.valneria.core.Logger

import org.json.JSONObject

abstract class AbsLocalConfigGet : IConfigGet {
    override fun request(): ConfigProtocol {
        val cofig = JSONObject()
        cofig.put("min_version", getMinVersion())
        cofig.put("preference", getPreference())
        cofig.put("agent", getGlobalAgent())
        cofig.put("scene", getSceneConfig())
        val protocol = ConfigProtocol(cofig.toString())
        Logger.d("AbsLocalConfigGet request return ${protocol.toString(1)}")
        return protocol
    }

    open fun getMinVersion(): Int {
        return 1
    }

    abstract fun getGlobalAgent(): JSONObject

    abstract fun getSceneConfig(): JSONObject

    /**
     * The default yields {compute_value:true, interval_check:true, plugin:{thermal:{open:true,
     * event_interval:10000, over_heat_threhold:1200}}}, with key spellings exactly as written
     * here.
     */
    open fun getPreference(): JSONObject {
        val preference = JSONObject()
        preference.put("compute_value", true)
        preference.put("interval_check", true)

        val plugin = JSONObject()
        val thermal = JSONObject()
        thermal.put("open", true)
        thermal.put("event_interval", 10000)
        thermal.put("over_heat_threhold", 1200)
        plugin.put("thermal", thermal)

        preference.put("plugin", plugin)

        return preference
    }
}
