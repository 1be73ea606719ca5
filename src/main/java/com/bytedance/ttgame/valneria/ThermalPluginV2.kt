/*
 * Turns device heat signals into three levels, 0 normal, 1 hot and 2 very hot, and passes them to
 * an IThermalCallback. Three sources feed one path: CPU temperatures from onSampleData,
 * PowerManager thermal status on Android Q and later, and GameTurbo frequency notifications. Each
 * is mapped by a scale function into callbackEvent, which runs on the executor, throttles by
 * eventInterval and drops repeats of the last reported level. Call setExecutor before onInit to
 * supply an executor, and onInit before onStart so the context exists when the power service is
 * fetched.
 */
package com.bytedance.ttgame.valneria

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.ArrayMap
import com.bytedance.frameworks.gpm.gameturbo.GameTurbo
import com.bytedance.frameworks.gpm.gameturbo.GameTurboCallback
import com.bytedance.ttgame.valneria.adapter.IAgentPlugin
import com.bytedance.ttgame.valneria.core.Logger
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 机身的温度和客户端有一定的关系, 本工具主要是带到冒一定程度的温度后给外部返回事件
 */
class ThermalPluginV2 : IAgentPlugin {

    private val TAG = "ThermalPlugin"
    private var context: Context? = null
    /**
     * Set by setExecutor or created in onInit; while null, callbackEvent drops every event.
     */
    private var executor: Executor? = null
    private var gameTurboCallback: GameTurboCallback? = null
    /**
     * Volatile because onStop clears it while the GameTurbo callback reads it; the callback stays
     * registered and this flag alone mutes it.
     */
    @Volatile
    private var gameTurboActive: Boolean = false
    private var powerManager: PowerManager? = null
    /**
     * Typed Any and cast to PowerManager.OnThermalStatusChangedListener on add and remove, both
     * done only on Android Q or later.
     */
    private var listener: Any? = null
    private var callback: IThermalCallback? = null

    /**
     * Uptime in milliseconds of the last reported event; starting at 0, the first event passes
     * once uptime exceeds eventInterval.
     */
    private var lastEventTime: Long = 0
    private var eventInterval: Int = 10000
    // 中等温度
    private var overHeatThreholdModerate: Int = 50
    // 极限温度
    private var overHeatThreholdLimit: Int = 65

    private var isOpen: Boolean = true
    /**
     * -1 matches no level the scale functions produce, so the first event is never treated as a
     * repeat.
     */
    private var lastEvent: Int? = -1

    fun setExecutor(executor: Executor) {
        this.executor = executor
    }

    fun setEventCallback(callback: IThermalCallback) {
        this.callback = callback
    }

    override fun onSampleData(data: ArrayMap<String, Double>?) {
        if (!isOpen()) {
            return
        }

        // Only a positive cpu value counts; a null map, a missing key or a zero or negative
        // reading reports nothing.
        data?.get("cpu")?.let {
            if (it > 0) {
                scaleByCpuTemp(it)
            }
        }
    }

    override fun onInit(context: Context?) {
        this.context = context

        if (this.executor == null) {
            executor = Executors.newSingleThreadExecutor()
        }
    }

    private fun updateConfig() {
        try {
            ValneRia.instance().getPlugins()?.let {
                // Reads the section named by getDesc; each missing key keeps its current value, so
                // defaults survive a partial config.
                it.optJSONObject(getDesc())?.let { conf ->
                    eventInterval = conf.optInt("event_interval", eventInterval)
                    overHeatThreholdModerate = conf.optInt("over_heat_moderate", overHeatThreholdModerate)
                    overHeatThreholdLimit = conf.optInt("over_heat_limit", overHeatThreholdLimit)
                    isOpen = conf.optBoolean("open", isOpen)

                    Logger.d(TAG, "$conf")
                }
            }
        } catch (e: Throwable) {
            Logger.e(TAG, "get config failed $e")
        }
    }

    override fun onStart() {
        // Config loads first so that open=false stops registration below.
        updateConfig()

        if (!isOpen()) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                listener =
                    (PowerManager.OnThermalStatusChangedListener { status -> scaleByPm(status) })

                powerManager =
                    context?.getSystemService(Context.POWER_SERVICE) as PowerManager?
                executor?.let {
                    powerManager?.addThermalStatusListener(
                        it,
                        listener as PowerManager.OnThermalStatusChangedListener
                    )
                } ?: powerManager?.addThermalStatusListener(
                    listener as PowerManager.OnThermalStatusChangedListener
                )
            } catch (e: Throwable) {
                Logger.e(TAG, "register thermal class failed", e.toString())
            }
        }

        try {
            gameTurboActive = true
            // GameTurbo registration happens at most once across repeated onStart calls; later
            // starts only re-enable gameTurboActive.
            if (gameTurboCallback != null) {
                return
            }
            val turboCallback = object : GameTurboCallback() {
                override fun notifyFrequency(gameturboFrequency: Int, originFrequency: Int) {
                    if (gameTurboActive) {
                        scaleByGameTurbo(gameturboFrequency)
                    }
                }

                override fun notifyTemperature(temperature: String?) {
                }

                override fun onSuccess(success: Boolean) {
                }

            }

            GameTurbo.getInstance().registerCallback(turboCallback)
            gameTurboCallback = turboCallback
        } catch (e: Throwable) {
            Logger.w(TAG, "register callback failed for game turbo, $e")
        }
    }

    private fun scaleByPm(status: Int) {
        // Seven statuses collapse to three levels: none and light give 0, moderate and severe give
        // 1, critical, emergency and shutdown give 2; any other status reports nothing.
        when (status) {
            PowerManager.THERMAL_STATUS_NONE -> callbackEvent(0)
            PowerManager.THERMAL_STATUS_LIGHT -> callbackEvent(0)
            PowerManager.THERMAL_STATUS_MODERATE -> callbackEvent(1)// hot
            PowerManager.THERMAL_STATUS_SEVERE -> callbackEvent(1)
            PowerManager.THERMAL_STATUS_CRITICAL -> callbackEvent(2)// very_hot
            PowerManager.THERMAL_STATUS_EMERGENCY -> callbackEvent(2)
            PowerManager.THERMAL_STATUS_SHUTDOWN -> callbackEvent(2)
        }
    }

    private fun scaleByCpuTemp(temp: Double) {

        // Comparisons are strict: with thresholds 50 and 65, 70.0 gives 2, 55.0 gives 1, and
        // exactly 65.0 gives 1 while 50.0 gives 0.
        if (temp > overHeatThreholdLimit) {
            callbackEvent(2)// very hot
        } else if (temp > overHeatThreholdModerate) {
            callbackEvent(1)// hot
        } else {
            callbackEvent(0)
        }
    }

    private fun scaleByGameTurbo(frequency: Int) {
        // Frequencies 0 to 2 pass straight through as levels; any other value is ignored.
        when (frequency) {
            0 -> callbackEvent(0)
            1 -> callbackEvent(1)
            2 -> callbackEvent(2)
            else -> {}
        }
    }

    private fun callbackEvent(event: Int) {
        executor?.execute {
            try {
                val now = SystemClock.uptimeMillis()

                // Any event inside the interval is dropped even if its level differs: with 10000
                // ms, a change to 2 just 4 s after reporting 1 is lost.
                if (now - lastEventTime > eventInterval) {

                    // skip repeating the last reported event
                    if (lastEvent != null && event == lastEvent) {
                        // A repeat returns without touching lastEventTime, so the next different
                        // level is accepted at once if the interval has already passed.
                        return@execute
                    }

                    callback?.onEvent(event)

                    // Time and level are updated only after onEvent returns; if the callback
                    // throws, neither changes.
                    lastEventTime = now
                    lastEvent = event
                }
            } catch (e: Throwable) {
                Logger.e(TAG, "callback error")
                e.printStackTrace()
            }
        }
    }

    override fun onStop() {
        if (!isOpen()) {
            return
        }

        gameTurboActive = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Only the PowerManager listener is removed; listener and powerManager stay set
                // until a later onStart replaces them.
                listener?.let {
                    powerManager?.removeThermalStatusListener(
                        it as PowerManager.OnThermalStatusChangedListener
                    )
                }
            } catch (e: Throwable) {
                Logger.e(TAG, "unregister thermal class failed", e.toString())
            }
        }
    }

    override fun isOpen(): Boolean {
        return isOpen
    }

    override fun getDesc(): String {
        return "thermal"
    }
}
