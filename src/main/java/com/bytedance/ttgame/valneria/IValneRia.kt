/*
 * Declares the public API: init with a config, start and stop named scenes with optional string or
 * JSON tags and a forceUpload flag, flush and quit. It also has accessors for identifiers,
 * plugins, config, header updates and each agent's last sample.
 */
package com.bytedance.ttgame.valneria

import android.util.ArrayMap
import org.json.JSONObject

interface IValneRia {

    fun init(config: ValneRiaConfig)

    fun start(scene: String, tags: String?)

    fun start(scene: String, tags: String?, forceUpload: Boolean)

    fun start(scene: String, tags: JSONObject?)

    fun start(scene: String)

    fun stop(scene: String)

    fun flush()

    fun quit()

    fun getDeviceId(): String?

    fun getAppId(): String?

    fun getPlugins(): JSONObject?

    fun getConfig(): ValneRiaConfig?

    fun updateHeader(header: JSONObject?)

    fun getLastAgentData(name: String): ArrayMap<String, Double>?
}
