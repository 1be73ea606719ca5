/*
 * Collects the SDK settings through a chained Builder and freezes them into a ValneRiaConfig. Each
 * Builder setter stores one value and returns the same builder; monitors, agents and plugins build
 * up in collections that are created on first use and stay null if never added. build checks that
 * appId and deviceId are not blank, publishes the application context to ContextProvider, then
 * passes every field to the private constructor. The built config holds the builder's own list and
 * maps, so adding to the builder after build also changes them.
 */
package com.bytedance.ttgame.valneria

import android.content.Context
import android.text.TextUtils

import com.bytedance.ttgame.valneria.adapter.IAgent
import com.bytedance.ttgame.valneria.adapter.IAgentPlugin
import com.bytedance.ttgame.valneria.adapter.ICache
import com.bytedance.ttgame.valneria.adapter.IConfigGet
import com.bytedance.ttgame.valneria.adapter.ILogger
import com.bytedance.ttgame.valneria.adapter.IMonitor
import com.bytedance.ttgame.valneria.core.ContextProvider
import com.bytedance.ttgame.valneria.core.IAgentConfigHandler
import com.bytedance.ttgame.valneria.core.Logger

import org.json.JSONObject

/**
 * Values are fixed at construction and can only be created through Builder.build.
 */
class ValneRiaConfig private constructor(
    val appId: String,
    val appName: String,
    val channel: String,
    val deviceId: String,
    val logger: ILogger?,
    val mainProcess: Boolean,
    val cache: ICache?,
    val configGet: IConfigGet?,
    val agents: Map<String, Class<out IAgent>>?,
    val monitor: ArrayList<IMonitor>?,
    val headers: JSONObject?,
    val serverRegion: Int?,
    val graphicLevel: Int?,
    val updateVersion: String,
    val isEmulator: Boolean,
    val agentPlugins: Map<String, ArrayList<IAgentPlugin>>?,
    val delayUpload: Boolean,
    val agentConfigHandler: IAgentConfigHandler?
) {

    /**
     * Only appId and deviceId are required; every other field keeps the default shown here if its
     * setter is never called.
     */
    class Builder {

        //必填

        private var appId = ""
        private var deviceId = ""

        private var appName = ""
        private var channel = ""
        private var context: Context? = null
        private var mainProcess = true
        private var updateVersion = ""
        /**
         * serverRegion and graphicLevel are nullable in the config but start at 0 and can only be
         * set to non-null values.
         */
        private var serverRegion: Int? = 0
        private var graphicLevel: Int? = 0
        private var headers: JSONObject? = null

        private var logger: ILogger? = null
        private var cache: ICache? = null
        private var configGet: IConfigGet? = null
        private var agentConfigHandler: IAgentConfigHandler? = null

        private var monitor: ArrayList<IMonitor>? = null
        private var agents: MutableMap<String, Class<out IAgent>>? = null

        private var isEmulator: Boolean = false
        private var agentPlugins: MutableMap<String, ArrayList<IAgentPlugin>>? = null
        private var delayUpload = false

        /**
         * Blank includes whitespace-only, so " " is rejected the same as an empty id.
         */
        private fun checkValid() {
            if (appId.isBlank()) {
                throw IllegalArgumentException("Must has a appId")
            }
            if (deviceId.isBlank()) {
                throw IllegalArgumentException("Must has a deviceId")
            }
        }

        fun agentConfigHandler(agentConfigHandler: IAgentConfigHandler): Builder {
            this.agentConfigHandler = agentConfigHandler
            return this
        }

        fun appId(appId: String): Builder {
            this.appId = appId
            return this
        }

        fun deviceId(deviceId: String): Builder {
            this.deviceId = deviceId
            return this
        }

        fun channel(channel: String): Builder {
            this.channel = channel
            return this
        }

        fun appName(appName: String): Builder {
            this.appName = appName
            return this
        }

        fun context(context: Context): Builder {
            this.context = context
            return this
        }

        fun mainProcess(mainProcess: Boolean): Builder {
            this.mainProcess = mainProcess
            return this
        }

        fun serverRegion(serverRegion: Int): Builder {
            this.serverRegion = serverRegion
            return this
        }

        fun graphicLevel(graphicLevel: Int): Builder {
            this.graphicLevel = graphicLevel
            return this
        }

        fun headers(headers: JSONObject): Builder {
            this.headers = headers
            return this
        }

        fun logger(logger: ILogger): Builder {
            this.logger = logger
            return this
        }

        fun updateVersion(version: String): Builder {
            this.updateVersion = version
            return this
        }

        fun cache(cache: ICache?): Builder {
            this.cache = cache
            return this
        }

        fun configGet(impl: IConfigGet): Builder {
            this.configGet = impl
            return this
        }

        /**
         * Each call appends, so several monitors are kept in the order they were added.
         */
        fun monitor(monitor: IMonitor): Builder {
            if (this.monitor == null) {
                this.monitor = arrayListOf()
            }
            this.monitor?.add(monitor)
            return this
        }

        /**
         * A null class or empty name is skipped silently; a repeated name replaces the earlier
         * class.
         */
        fun agent(name: String, agent: Class<out IAgent>?): Builder {
            if (agent == null || TextUtils.isEmpty(name)) {
                return this
            }
            if (agents == null) {
                agents = hashMapOf()
            }
            agents?.put(name, agent)
            return this
        }

        fun isEmulator(isEmulator: Boolean): Builder {
            this.isEmulator = isEmulator
            return this
        }

        /**
         * Plugins are grouped by agent name in order of calls, so two calls with "a" give a list
         * of two under "a"; any failure is only logged and the builder is still returned.
         */
        fun plugin(agent: String, plugin: IAgentPlugin): Builder {
            try {
                if (agentPlugins == null) {
                    agentPlugins = hashMapOf()
                }

                val list = agentPlugins?.get(agent)
                if (list == null) {
                    val pluginList = arrayListOf<IAgentPlugin>()
                    pluginList.add(plugin)
                    agentPlugins!!.put(agent, pluginList)
                } else {
                    list.add(plugin)
                    agentPlugins!!.put(agent, list)
                }
            } catch (t: Throwable) {

                Logger.e("ValneRia", "set plugin failed, $t")
            }

            return this
        }

        fun delayUpload(delay: Boolean): Builder {
            this.delayUpload = delay
            return this
        }

        fun build(): ValneRiaConfig {
            checkValid()
            // The context is not stored in the config; only its application context goes to
            // ContextProvider, and only after validation passes.
            context?.applicationContext?.let {
                ContextProvider.set(it)
            }

            return ValneRiaConfig(
                appId,
                appName,
                channel,
                deviceId,
                logger,
                mainProcess,
                cache,
                configGet,
                agents,
                monitor,
                headers,
                serverRegion,
                graphicLevel,
                updateVersion,
                isEmulator,
                agentPlugins,
                delayUpload,
                agentConfigHandler
            )
        }
    }
}
