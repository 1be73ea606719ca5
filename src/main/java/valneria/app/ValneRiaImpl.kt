/*
 * Collects performance samples for named scenes and hands the results to configured monitors.
 * Public calls such as start, stop, updateHeader and flush are posted as coded messages to one
 * loop thread, which calls back into the handle methods, so scene state and the shared parameters
 * change only on that thread. init must run first: it starts the loop and queues a config load
 * that builds the common parameters. Each scene picks its agents either from a matching scene
 * config entry or, under client sampling or forced upload, from every agent config. Results go out
 * at once or wait in a cache until flush.
 */
package valneria.app

import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.util.ArrayMap
import com.bytedance.ttgame.valneria.ValneRia
import com.bytedance.ttgame.valneria.ValneRiaConfig
import com.bytedance.ttgame.valneria.adapter.IAgent
import com.bytedance.ttgame.valneria.core.ContextProvider
import com.bytedance.ttgame.valneria.core.Logger
import com.bytedance.ttgame.valneria.core.merge
import com.bytedance.ttgame.valneria.status.Display
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Internally the class is used as the companion's single shared instance, because the loop
 * thread's callback always dispatches to getInstance().
 */
internal class ValneRiaImpl : ValneRia() {
    private val initialized = AtomicBoolean(false)
    var loopThread: ValneRiaLoopThread? = null
        private set
    private val commonParams = JSONObject()
    private val scenes = ConcurrentHashMap<String, SceneReport>()
    private var dataCache: ArrayList<HashMap<String, Any?>>? = null
    private var pluginsEnabled = false
    private var config: ValneRiaConfig? = null
    /**
     * True both before init and after quitSafely, so every public entry point drops its call
     * instead of posting to a missing or stopping loop.
     */
    private val isLoopQuit
        get() = loopThread?.isQuitRequested ?: true

    override fun init(config: ValneRiaConfig) {
        // Only the main process initializes, and compareAndSet lets just the first call through,
        // so repeated init calls never start a second loop.
        if (!config.mainProcess || !initialized.compareAndSet(false, true)) {
            return
        }
        this.config = config
        config.logger?.let { Logger.set(it) }
        config.cache?.let { CacheProxy.setImpl(it) }
        loopThread = ValneRiaLoopThread("valneRia-loop")
        loopThread!!.start()
        // Message 0 runs refreshCommonParams on the loop thread; it is queued before any start
        // message, so scenes are matched against loaded config.
        loopThread?.handler?.sendEmptyMessage(0)

        //init plugins
        config.agentPlugins?.let { map ->
            pluginsEnabled = true
            for (plugins in map.values) {
                plugins?.forEach { plugin ->
                    plugin.onInit(ContextProvider.get())
                }
            }
        }
    }

    /**
     * The header values from config are merged after the built-in keys; updateHeader later merges
     * more on the loop thread.
     */
    private fun buildCommonParams() {
        commonParams.put("app_v", getAppVersion())
        commonParams.put("app_lv", config?.updateVersion)
        commonParams.put("app_name", config?.appName)
        commonParams.put("channel", config?.channel)
        commonParams.put("region", config?.serverRegion)
        commonParams.put("device", android.os.Build.MODEL)
        commonParams.put("brand", android.os.Build.BRAND)
        commonParams.put("os_p", "android")
        commonParams.put("os_v", android.os.Build.VERSION.RELEASE)
        commonParams.put("os_v_int", android.os.Build.VERSION.SDK_INT)
        commonParams.put("app_id", config?.appId)
        commonParams.put("graphic", config?.graphicLevel)
        commonParams.put("is_simu", config?.isEmulator)
        commonParams.put("multi_refresh_rate", Display.supportMultipleRefreshRate())
        commonParams.put("sdk_v", 1)
        config?.headers?.let {
            commonParams.merge(it)
        }
    }

    /**
     * Falls back to an empty string when there is no context, no package info or any lookup
     * failure.
     */
    private fun getAppVersion(): String {
        return try {
            val context = ContextProvider.get()
            val packageInfo = context?.packageManager?.getPackageInfo(context.packageName, 0)
            packageInfo?.versionName ?: ""
        } catch (t: Throwable) {
            ""
        }
    }

    override fun start(scene: String) {
        start(scene, null, false)
    }

    override fun start(scene: String, tags: JSONObject?) {
        start(scene, tags?.toString(), false)
    }

    override fun start(scene: String, tags: String?) {
        start(scene, tags, false)
    }

    /**
     * The scene name goes in obj and the tags and force flag in the bundle keys that createScene
     * and handleStartScene read back. Empty tags are left out.
     */
    override fun start(scene: String, tags: String?, forceUpload: Boolean) {
        if (isLoopQuit) {
            return
        }
        loopThread?.handler?.let {
            val msg = it.obtainMessage()
            msg.what = 1
            msg.obj = scene
            val bundle = Bundle()
            if (!tags.isNullOrEmpty()) {
                bundle.putString("_start_tags", tags)
            }
            bundle.putBoolean("_force_upload", forceUpload)
            msg.data = bundle
            msg.sendToTarget()
        }
    }

    override fun stop(scene: String) {
        if (isLoopQuit) {
            return
        }
        loopThread?.handler?.let {
            val msg = it.obtainMessage()
            msg.what = 2
            msg.obj = scene
            it.sendMessage(msg)
        }
    }

    override fun updateHeader(header: JSONObject?) {
        if (isLoopQuit) {
            return
        }
        loopThread?.handler?.let {
            val msg = it.obtainMessage()
            msg.what = 4
            msg.obj = header
            msg.sendToTarget()
        }
    }

    override fun quit() {
        if (isLoopQuit) {
            return
        }
        loopThread?.quitSafely()
    }

    override fun flush() {
        if (isLoopQuit) {
            return
        }
        loopThread?.handler?.let {
            val msg = it.obtainMessage()
            msg.what = 5
            msg.sendToTarget()
        }
    }

    override fun getLastAgentData(name: String): ArrayMap<String, Double>? {
        return SampleManager.getCachedData(name)
    }

    override fun getAppId(): String {
        return config?.appId ?: ""
    }

    override fun getDeviceId(): String {
        return config?.deviceId ?: ""
    }

    override fun getConfig(): ValneRiaConfig? {
        return config
    }

    override fun getPlugins(): JSONObject? {
        return ConfigStore.pluginConfig
    }

    /**
     * Runs on the loop thread. A scene that is already running is ignored, so a second start
     * before stop changes nothing.
     */
    fun handleStartScene(msg: Message) {
        val startTime = android.os.SystemClock.uptimeMillis()
        val scene = msg.obj as String
        if (scenes.containsKey(scene)) {
            return
        }
        val forceUpload = msg.data?.getBoolean("_force_upload", false) ?: false
        // Client-side sampling or a forced upload skips filter and sample matching and starts
        // every agent from the global agent configs.
        if (ConfigStore.isSampleOnClient || forceUpload) {
            startDefaultScene(scene, msg, startTime)
            return
        }

        val sceneConfigs = ConfigStore.sceneConfigs?.get(scene)
        if (sceneConfigs != null) {
            val length = sceneConfigs.length()
            if (length > 0) {
                // Only the first entry whose filter and sample both match starts the scene. A
                // malformed entry is logged and the next one is tried.
                for (i in 0 until length) {
                    try {
                        val item = sceneConfigs.get(i) as JSONObject?
                        if (item != null) {
                            val filter = item.optJSONObject("filter")
                            val sample = item.optString("sample")
                            if (matchFilter(filter, sample)) {
                                val s = createScene(scene, sample, msg)
                                item.optJSONObject("tag")?.let { tag ->
                                    tag.keys()?.let { keys ->
                                        while (keys.hasNext()) {
                                            val key = keys.next()
                                            val value = tag.optString(key)
                                            s.putParam(key, value)
                                        }
                                    }
                                }
                                startSceneWithConfig(s, item)
                                Logger.d("ValneRiaImpl", "start scene cost ${android.os.SystemClock.uptimeMillis() - startTime}")
                                break
                            }
                        }
                    } catch (t: Throwable) {
                        Logger.e("ValneRiaImpl", "check scene array item failed, $t")
                    }
                }
            }
        }
    }

    fun handleUpdateHeader(msg: Message) {
        // Anything other than a JSONObject, including null, is dropped.
        val header = msg.obj as? JSONObject ?: return
        commonParams.merge(header)
    }

    private fun createScene(scene: String, sample: String, msg: Message): SceneReport {
        return SceneReport(scene, sample).also {
            // Bad start-tag JSON is logged and the scene starts without those tags.
            val start = msg.data?.getString("_start_tags") ?: ""
            if (!TextUtils.isEmpty(start)) {
                try {
                    val json = JSONObject(start)
                    it.mergeParams(json)
                } catch (t: Throwable) {
                    Logger.e("ValneRiaImpl", "get start params failed, $t")
                    t.printStackTrace()
                }
            }
        }
    }

    private fun startDefaultScene(scene: String, msg: Message, startTime: Long) {
        Logger.d("ValneRiaImpl", "start scene $scene")
        // Default scenes carry the sample label "out" instead of a configured sample string.
        val s = createScene(scene, "out", msg)
        ConfigStore.agentConfigs?.keys?.forEach { agent ->
            val config = ConfigStore.agentConfigs?.get(agent)
            config?.let {
                startAgent(agent, s, it)
            }
        }
        // A scene with no started agents is not recorded, so a later stop for it does nothing.
        if (s.items.size > 0) {
            s.start()
            scenes[s.name] = s
            Logger.d("ValneRiaImpl", "start scene cost ${android.os.SystemClock.uptimeMillis() - startTime}")
            Logger.d("ValneRiaImpl", "start scene ${s.name} success with ${s.items.size} agents")
        } else {
            Logger.w("ValneRiaImpl", "no agent found for scene ${s.name}")
        }
    }

    private fun startSceneWithConfig(s: SceneReport, item: JSONObject) {
        Logger.d("ValneRiaImpl", "start scene ${s.name}")
        item.optJSONObject("agent")?.let { agents ->
            agents.keys()?.let { keys ->
                while (keys.hasNext()) {
                    val agent = keys.next()
                    val config = agents.optJSONObject(agent)
                    startAgent(agent, s, config)
                }
            }
        }
        if (s.items.size > 0) {
            s.start()
            scenes[s.name] = s
            Logger.d("ValneRiaImpl", "start scene ${s.name} success with ${s.items.size} agents")
        } else {
            Logger.w("ValneRiaImpl", "no agent found for scene ${s.name}")
        }
    }

    private fun startAgent(agentKey: String, s: SceneReport, params: JSONObject?) {
        var params = params
        // The config's handler may replace the params for this scene and agent; a null result
        // keeps the originals.
        val modify = config?.agentConfigHandler?.modify(s.name, agentKey, params)
        if (modify != null) {
            params = modify
        }
        // The agent is created by reflection from the class registered under this key. It is
        // skipped when no class is registered or params end up null.
        val agent = (config?.agents?.get(agentKey) as Class<*>?)?.newInstance() as IAgent?
        if (agent != null && params != null) {
            val interval = getIntParam(agentKey, params, "interval")
            val type = getIntParam(agentKey, params, "type")
            val detail = getIntParam(agentKey, params, "detail")
            // A config without an interval samples at the wrapper's default period.
            val agentWrapper = if (interval > 0) AgentWrapper(agent, interval, type, detail) else AgentWrapper(agent, type = type, detail = detail)

            if (pluginsEnabled) {
                agentWrapper.setPlugins(config?.agentPlugins?.get(agentKey))
            }
            s.items.add(agentWrapper)
        }
    }

    /**
     * optInt returns 0 for a missing key, so 0 counts as unset and the agent's global config is
     * consulted. For example, a scene entry without "type" uses the global agent config's type.
     */
    private fun getIntParam(agentKey: String, params: JSONObject, paramKey: String): Int {
        var ret = params.optInt(paramKey)
        if (ret == 0) {
            ConfigStore.agentConfigs?.get(agentKey)?.apply {
                ret = optInt(paramKey)
            }
        }
        return ret
    }

    /**
     * Each filter key is checked only when commonParams has it with a String value. Other keys are
     * not checked, so an empty or null filter always passes.
     */
    private fun matchFilter(filter: JSONObject?, sample: String): Boolean {
        filter?.let { f ->
            f.keys()?.let { keys ->
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (commonParams.has(key)) {
                        val value = commonParams.get(key)
                        if (value is String) {
                            if (!matchFilterValue(value, f.optJSONArray(key))) {
                                Logger.d("ValneRiaImpl", "filer not hit")
                                return false
                            }
                        }
                    }
                }
            }
        }
        try {
            if (TextUtils.isEmpty(sample)) {
                return false
            }
            if (sample == "*") {
                return true
            }
            // The sample string has the form "min-max&base". With "0-9&100", countDigits(100) is
            // 2, so the last two characters of the device ID are parsed. For example, a device ID
            // ending in 07 gives 7, which lies in 0..9 and matches.
            val deviceId = getDeviceId()
            if (!TextUtils.isEmpty(deviceId)) {
                val array = sample.split("&")
                val percent = array[0].split("-")
                val min = percent[0].toInt()
                val max = percent[1].toInt()
                val base = array[1].toInt()
                val digits = countDigits(base)
                val key = deviceId.substring(deviceId.length - digits).toInt()
                if (key in min..max) {
                    return true
                }
            }
            Logger.d("ValneRiaImpl", "sample not hit")
        } catch (t: Throwable) {
            // A non-numeric tail, a wrong format, or a device ID shorter than the digit count all
            // throw, so the sample counts as not hit.
            Logger.e("ValneRiaImpl", "check sample failed $sample")
        }
        return false
    }

    /**
     * Counts how often the value can be divided by ten before reaching 1 or less. For example, 100
     * gives 2, 10 gives 1 and 1 gives 0.
     */
    private fun countDigits(count: Int): Int {
        var number = count
        var ret = 0
        while (number > 1) {
            number /= 10
            ret++
        }
        return ret
    }

    private fun matchFilterValue(value: String, filter: JSONArray?): Boolean {
        // Tests whether the value text appears anywhere in the array's JSON text. For example,
        // "cn" matches ["cn","us"].
        return filter.toString().contains(value)
    }

    fun handleStopScene(msg: Message) {
        val scene = msg.obj as String
        // The scene reports its results before it is removed, which lets the same name be started
        // again.
        scenes[scene]?.let {
            it.report()
            scenes.remove(scene)
        }
    }

    private fun uploadWithMonitors(json: HashMap<String, Any?>) {
        // Each monitor gets its own copy of the record, with that monitor's extra params added
        // under "params". The first monitor whose upload returns false ends the loop, so later
        // monitors get nothing.
        config?.monitor?.forEach {
            val hit = JSONObject(json as Map<*, *>)
            it.getParamsBeforeUpload()?.let { p ->
                val params = hit.optJSONObject("params") ?: JSONObject().also { created ->
                    hit.put("params", created)
                }
                p.keys().forEach { key ->
                    params.put(key, p[key])
                }
            }
            if (!it.upload(commonParams, hit)) {
                return
            }
        }
    }

    /**
     * Runs on the loop thread for message 5. A failing record is logged and skipped, and the cache
     * is cleared after every record has been tried.
     */
    fun flushDataCache() {
        dataCache?.let {
            if (it.isEmpty()) {
                return
            }
            Logger.w("ValneRiaImpl", "dataCache: ${dataCache?.size}")
            it.forEach {
                try {
                    uploadWithMonitors(it)
                } catch (t: Throwable) {
                    Logger.e("ValneRiaImpl", "something wrong with upload when flush")
                    t.printStackTrace()
                }
            }
            it.clear()
        }
    }

    fun quitLoop() {
        loopThread?.quitSafely()
    }

    /**
     * If the config fails to load, message 100 stops the loop. After that, isLoopQuit turns true
     * and public calls are ignored.
     */
    fun refreshCommonParams() {
        if (!ConfigStore.loadConfig()) {
            loopThread?.let {
                it.handler?.sendEmptyMessage(100)
            }
            return
        }
        buildCommonParams()
    }

    fun upload(json: HashMap<String, Any?>) {
        try {
            // Only an explicit false sends right away. A true setting, or no config at all, caches
            // the record until flush.
            if (config?.delayUpload == false) {
                uploadWithMonitors(json)
            } else {
                if (dataCache == null) {
                    dataCache = arrayListOf()
                }
                dataCache!!.add(json)
            }
        } catch (t: Throwable) {
            Logger.e("ValneRiaImpl", "something wrong with upload")
            t.printStackTrace()
        }
    }

    companion object {
        private val instance = ValneRiaImpl()
        fun getInstance(): ValneRiaImpl {
            return instance
        }
        private const val TAG = "ValneRiaImpl"
    }
}
