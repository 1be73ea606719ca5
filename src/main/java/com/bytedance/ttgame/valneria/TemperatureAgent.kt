package com.bytedance.ttgame.valneria

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.ArrayMap
import com.bytedance.ttgame.valneria.adapter.IAgent
import com.bytedance.ttgame.valneria.core.ContextProvider
import java.io.File
import org.json.JSONObject

/**
 * Samples temperatures in °C: "battery" from the sticky ACTION_BATTERY_CHANGED intent, "cpu" and
 * "gpu" from the thermal zones whose type names that part. Every key is always there; 0.0 means
 * no reading.
 */
class TemperatureAgent : IAgent {
    private var zones: List<Pair<String, File>> = emptyList()

    override fun getName(): String {
        return "temperature"
    }

    override fun onStart() {
        zones = File("/sys/class/thermal").listFiles { f -> f.name.startsWith("thermal_zone") }?.mapNotNull {
            try {
                File(it, "type").readText().trim().lowercase() to File(it, "temp")
            } catch (t: Throwable) {
                null
            }
        } ?: emptyList()
    }

    override fun sampleData(interval: Int): ArrayMap<String, Double> {
        val result = ArrayMap<String, Double>()
        result["battery"] = batteryTemperature()
        result["cpu"] = zoneTemperature("cpu")
        result["gpu"] = zoneTemperature("gpu")
        return result
    }

    private fun batteryTemperature(): Double {
        val intent = ContextProvider.get()?.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return 0.0
        // EXTRA_TEMPERATURE is in tenths of a degree.
        return intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0
    }

    /**
     * The hottest of the matching zones; sysfs gives millidegrees on most devices, degrees on some.
     */
    private fun zoneTemperature(part: String): Double {
        return zones.filter { it.first.contains(part) }.maxOfOrNull {
            try {
                it.second.readText().trim().toDouble().let { t -> if (t > 1000) t / 1000 else t }
            } catch (t: Throwable) {
                0.0
            }
        } ?: 0.0
    }

    override fun getDataBeforeEnd(): JSONObject {
        return JSONObject()
    }

    override fun onStop(cost: Long) {
    }

    override fun getCacheData(cache: ArrayMap<String, Double>?) {
    }
}
