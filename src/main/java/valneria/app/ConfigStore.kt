/*
 * Loads the remote configuration, caches it through CacheProxy and publishes its parts as shared
 * fields. loadConfig fetches on the first run and otherwise reads the cached copy. It may then
 * refetch when the copy is older than minInterval hours or when minInterval is zero. It rejects
 * configs whose min_version exceeds SDK_VERSION, copies preference flags into the fields, and
 * fills agentConfigs, sceneConfigs and pluginConfig for other classes to read.
 */
package valneria.app

import android.os.SystemClock
import android.text.TextUtils
import com.bytedance.ttgame.valneria.adapter.ConfigProtocol
import com.bytedance.ttgame.valneria.core.Logger
import org.json.JSONArray
import org.json.JSONObject

internal object ConfigStore {
    private const val TAG = "ConfigStore"
    private const val KEY_LAST_UPDATE_TIME = "key_config_last_update_time"
    private const val KEY_CONTENT = "key_config_content"
    const val SDK_VERSION = 1

    var minInterval: Long = 0
    var isComputeValue = true
    var isIntervalCheck = true
    var isSampleOnClient = false

    var agentConfigs: HashMap<String, JSONObject>? = null
    var sceneConfigs: Map<String, JSONArray>? = null
    var pluginConfig: JSONObject? = null

    /**
     * Returns a fetched protocol only when it passes checkValid, after storing its text and the
     * uptime of the fetch; otherwise, or with no fetcher configured, it returns null and leaves
     * the cache as is.
     */
    private fun requestConfig(): ConfigProtocol? {
        ValneRiaImpl.getInstance().getConfig()?.configGet?.also { configGet ->
            val protocol = configGet.request()
            if (protocol != null && protocol.checkValid()) {
                Logger.d(TAG, "update config success")
                CacheProxy.putString(KEY_CONTENT, protocol.toString())
                CacheProxy.putLong(KEY_LAST_UPDATE_TIME, SystemClock.uptimeMillis())
                return protocol
            } else {
                Logger.w(TAG, "config not valid $protocol")
            }
        }
        return null
    }

    /**
     * Returns true once the config is applied, and false when none is available, when it is too
     * new for this SDK, or when any step throws.
     */
    fun loadConfig(): Boolean {
        val start = SystemClock.uptimeMillis()
        try {
            var checkAgain = false
            var refetched = false
            val configLastUpdateTime = CacheProxy.getLong(KEY_LAST_UPDATE_TIME, 0L)
            var data: ConfigProtocol? = null
            // A zero timestamp means no successful fetch was stored, so this run fetches first and
            // skips the later immediate fetch.
            if (configLastUpdateTime == 0L) {
                checkAgain = true
                data = requestConfig()
                Logger.d(TAG, "request config first time")
            }
            if (data == null) {
                val strCache = CacheProxy.getString(KEY_CONTENT, "")
                if (TextUtils.isEmpty(strCache)) {
                    Logger.e(TAG, "can not get local config")
                    // Resetting the timestamp makes the next load treat itself as a first run and
                    // fetch again.
                    CacheProxy.putLong(KEY_LAST_UPDATE_TIME, 0L)
                    return false
                }

                data = strCache?.let { ConfigProtocol(it) }
                if (data != null && data.checkValid()) {
                    Logger.d(TAG, "load config local success")
                } else {
                    Logger.e(TAG, "config str not empty but error")
                    return false
                }
            }
            // The cached or fetched config is checked here, and a refetched one is checked again
            // below by the same rule.
            val minVersion = data.optInt("min_version")
            if (minVersion > SDK_VERSION) {
                Logger.e(TAG, "sdk version is $SDK_VERSION but min_version is $minVersion")
                return false
            }
            // The fields keep their previous values when preference is absent, and take the
            // per-key default when preference is present without that key.
            var preference = data.optJSONObject("preference")
            if (preference != null) {
                isComputeValue = preference.optBoolean("compute_value", true)
                isIntervalCheck = preference.optBoolean("interval_check", true)
                minInterval = preference.optLong("config_update_min_interval", 0L)
                isSampleOnClient = preference.optBoolean("sample_on_client", false)
            }

            // check time
            if (configLastUpdateTime != 0L && minInterval > 0) {
                // The age is in whole hours, rounded down. With minInterval 24, 86,400,000 ms
                // gives 24 and is not enough, while 90,000,000 ms gives 25 and refetches. A fetch
                // time later than now means a reboot since, so the age is unknown and it refetches.
                val age = start - configLastUpdateTime
                if (age < 0 || age / (3600 * 1000) > minInterval) {
                    Logger.d(TAG, "request config scheduled")
                    val reqData = requestConfig()
                    if (reqData != null) {
                        data = reqData
                        refetched = true
                    }
                }
            }

            // With minInterval zero, every load after the first fetches again; a failed fetch
            // keeps the cached data.
            if (!checkAgain) {
                if (minInterval == 0L) {
                    Logger.d(TAG, "request config immediately")
                    val reqData = requestConfig()
                    if (reqData != null) {
                        data = reqData
                        refetched = true
                    }
                }
            }

            // Only a new fetch needs its version and preference applied again; otherwise the
            // values set above stand.
            if (refetched) {
                val newMinVersion = data.optInt("min_version")
                if (newMinVersion > SDK_VERSION) {
                    Logger.e(TAG, "sdk version is $SDK_VERSION but min_version is $newMinVersion")
                    return false
                }
                preference = data.optJSONObject("preference")
                if (preference != null) {
                    isComputeValue = preference.optBoolean("compute_value", true)
                    isIntervalCheck = preference.optBoolean("interval_check", true)
                    minInterval = preference.optLong("config_update_min_interval", 0L)
                    isSampleOnClient = preference.optBoolean("sample_on_client", false)
                }
            }

            // agent
            val agent = data.optJSONObject("agent")
            if (agent != null) {
                if (agentConfigs == null) {
                    agentConfigs = HashMap()
                }
                // Only keys of the configured agents are copied, and entries from earlier loads
                // stay unless overwritten. A value that is not a JSONObject throws, and the load
                // returns false.
                ValneRiaImpl.getInstance().getConfig()?.agents?.keys?.forEach {
                    agent.opt(it)?.also { json ->
                        agentConfigs!![it] = json as JSONObject
                    }
                }
            }
            // scene
            val scene = data.optJSONObject("scene")
            // Unlike agentConfigs, scene configs are rebuilt on every load, and keys whose value
            // is not an array are dropped.
            sceneConfigs = HashMap<String, JSONArray>()
            if (scene != null) {
                val keys = scene.keys()
                if (keys != null) {
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = scene.optJSONArray(key)
                        if (value != null) {
                            (sceneConfigs as HashMap<String, JSONArray>)[key] = value
                        }
                    }
                }
            }

            // plugin
            pluginConfig = preference?.optJSONObject("plugin")

            Logger.d(TAG, "cost ${SystemClock.uptimeMillis() - start}")
            return true
        } catch (e: Throwable) {
            Logger.e(TAG, "exception when update config $e")
            e.printStackTrace()
        }
        return false
    }
}
