/*
 * Turns three heat signals into ThermalEvent levels and hands them to an IThermalCallback: sampled
 * current, Android thermal status on API 29 and up, and GameTurbo frequency notices. onInit stores
 * the context and makes a single-thread executor if none was set; onStart reads the "thermal"
 * config and then registers the listeners; onStop unregisters the PowerManager listener and mutes
 * GameTurbo through a flag. Every signal ends in callbackEvent, which runs on the executor and
 * shares lastEventTime and lastEvent to drop repeats and events that come too soon.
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

/**
 * 这个类废弃了，请使用ThermalPluginV2
 */
@Deprecated("这个类废弃了，请使用ThermalPluginV2", ReplaceWith("ThermalPluginV2()"))
class ThermalPlugin : IAgentPlugin {

    private val TAG = "ThermalPlugin"
    private var context: Context? = null
    private var executor: Executor? = null
    private var callback: IThermalCallback? = null

    private var powerManager: PowerManager? = null
    /**
     * Held as Any and cast on use; only assigned on API 29 and up.
     */
    private var listener: Any? = null
    private var gameTurboCallback: GameTurboCallback? = null
    /**
     * Written by onStart and onStop, read in notifyFrequency on whatever thread GameTurbo calls it
     * from.
     */
    @Volatile
    private var gameTurboActive = false

    /**
     * 两次事件之间最小间隔
     * 单位: 毫秒
     */
    private var eventInterval = 10_000
    /**
     * 瞬时电流过高的判定阈值
     */
    private var overHeatThrehold = 1400

    private var isOpen = true

    /**
     * Only read and written inside executor tasks, together with lastEvent.
     */
    private var lastEventTime = 0L

    private var lastEvent: Int? = -1

    /**
     * Calling this before onInit stops onInit from creating its own single-thread executor.
     */
    fun setExecutor(executor: Executor) {
        this.executor = executor
    }

    fun setEventCallback(callback: IThermalCallback) {
        this.callback = callback
    }

    override fun onSampleData(data: ArrayMap<String, Double>?) {
        if (!isOpen()) return
        // Readings of 100 or less are ignored; for example 80 sends nothing, 500 gives NORMAL and
        // 1500 gives MODERATE with the default threshold of 1400.
        data?.get("current")?.let { current ->
            if (current > 100) {
                scaleByCurrent(current)
            }
        }
    }

    override fun onInit(context: Context?) {
        this.context = context
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor()
        }
    }

    private fun updateConfig() {
        try {
            val config = ValneRia.instance().getPlugins()
            // With no "thermal" object the current values stay; optInt and optBoolean also keep
            // them for missing keys, and any exception leaves whatever was already applied.
            val pluginObject = config?.optJSONObject(this.getDesc()) ?: return
            eventInterval = pluginObject.optInt("event_interval", eventInterval)
            overHeatThrehold = pluginObject.optInt("over_heat_threhold", overHeatThrehold)
            isOpen = pluginObject.optBoolean("open", isOpen)
            Logger.d(TAG, pluginObject.toString())
        } catch (t: Throwable) {
            Logger.e(TAG, "get config failed $t")
        }
    }

    override fun onStart() {
        updateConfig()
        // Checked after updateConfig, so "open": false in the config stops all registration.
        if (!isOpen()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                listener = PowerManager.OnThermalStatusChangedListener {
                    scaleByPm(it)
                }
                powerManager =
                    context?.getSystemService(Context.POWER_SERVICE) as PowerManager?
                if (executor != null) {
                    // Uses the plugin executor when present, so status changes arrive on the same
                    // thread that then runs callbackEvent.
                    powerManager?.addThermalStatusListener(
                        executor!!,
                        listener as PowerManager.OnThermalStatusChangedListener
                    )
                } else {
                    powerManager?.addThermalStatusListener(
                        listener as PowerManager.OnThermalStatusChangedListener
                    )
                }
            } catch (t: Throwable) {
                Logger.e(TAG, "register thermal class failed", "$t")
            }
        }
        // Set before the early return, so a restart re-enables an already registered GameTurbo
        // callback.
        gameTurboActive = true
        // The GameTurbo callback is registered once and reused on later starts.
        if (gameTurboCallback != null) return
        try {
            val turboCallback = object : GameTurboCallback() {
                override fun onSuccess(isSuccess: Boolean) {
                }

                override fun notifyTemperature(temperature: String?) {
                }

                override fun notifyFrequency(gameturboFrequency: Int, originFrequency: Int) {
                    if (gameTurboActive) {
                        scaleByGameTurbo(gameturboFrequency)
                    }
                }
            }
            GameTurbo.getInstance().registerCallback(turboCallback)
            gameTurboCallback = turboCallback
        } catch (t: Throwable) {
            Logger.w(TAG, "register callback failed for game turbo, $t")
        }
    }

    private fun scaleByPm(status: Int) {
        // Seven statuses fold into three levels: NONE and LIGHT give NORMAL, MODERATE and SEVERE
        // give MODERATE, CRITICAL and above give LIMIT; any other value sends nothing.
        when (status) {
            // 没有任何的热问题
            PowerManager.THERMAL_STATUS_NONE -> callbackEvent(ThermalEvent.NORMAL)
            // 轻微，设备状态良好
            PowerManager.THERMAL_STATUS_LIGHT -> callbackEvent(ThermalEvent.NORMAL)
            // 中等，设备不受太大影响，没有影响用户体验
            PowerManager.THERMAL_STATUS_MODERATE -> callbackEvent(ThermalEvent.MODERATE)
            // 严重，可感知到设备性能受影响
            PowerManager.THERMAL_STATUS_SEVERE -> callbackEvent(ThermalEvent.MODERATE)
            // 危险，设备的某些部分很烫，需要降低设备的整体性能，以阻止设备在过热的情况下持续工作
            PowerManager.THERMAL_STATUS_CRITICAL -> callbackEvent(ThermalEvent.LIMIT)
            // 应急，危及设备稳定性，设备的核心部分很烫，设备采取“负载削减”，以减轻负载并降低设备温度
            PowerManager.THERMAL_STATUS_EMERGENCY -> callbackEvent(ThermalEvent.LIMIT)
            // 关停，无法给整机/设备散热，防止设备的表面温度过高（设备出现黑屏或自动关机）
            PowerManager.THERMAL_STATUS_SHUTDOWN -> callbackEvent(ThermalEvent.LIMIT)
        }
    }

    private fun scaleByCurrent(current: Double) {
        if (current > overHeatThrehold) {
            callbackEvent(ThermalEvent.MODERATE)
        } else {
            callbackEvent(ThermalEvent.NORMAL)
        }
    }

    private fun scaleByGameTurbo(frequency: Int) {
        // Only 0, 1 and 2 map to a level; other frequencies are ignored.
        when (frequency) {
            // normal
            0 -> callbackEvent(ThermalEvent.NORMAL)
            // middle
            1 -> callbackEvent(ThermalEvent.MODERATE)
            // crazy-low
            2 -> callbackEvent(ThermalEvent.LIMIT)
            else -> {
                // do nothing
            }
        }
    }

    private fun callbackEvent(@ThermalEvent event: Int) {
        // If executor is still null, for example before onInit, the event is dropped.
        executor?.execute {
            try {
                val elapsedRealtime = SystemClock.uptimeMillis()
                // Both the interval and a change of level are needed; with the default 10000 ms, a
                // LIMIT at 12000 after a MODERATE at 5000 is dropped (7000 is not over 10000),
                // while one at 15001 is delivered. Since lastEventTime starts at 0, the first
                // event passes only once uptime exceeds eventInterval.
                if (elapsedRealtime - lastEventTime > eventInterval && (lastEvent == null || event != lastEvent)) {
                    callback?.onEvent(event)
                    lastEventTime = elapsedRealtime
                    lastEvent = event
                }
            } catch (e: Throwable) {
                Logger.e(TAG, "callback error")
                e.printStackTrace()
            }
        }
    }

    override fun onStop() {
        // Cleared before the isOpen check, so GameTurbo notices stop even when the plugin is
        // closed.
        gameTurboActive = false
        if (!isOpen()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                if (listener != null) {
                    // Only the listener from the latest onStart is removed.
                    powerManager?.removeThermalStatusListener(listener as PowerManager.OnThermalStatusChangedListener)
                }
            } catch (e: Throwable) {
                Logger.e(TAG, "unregister thermal class failed", e.toString())
            }
        }
    }

    override fun isOpen(): Boolean = isOpen

    override fun getDesc(): String {
        return "thermal"
    }
}
