/*
 * Holds statistics for one sampled metric: first and latest value, peak, running total, count and,
 * when asked, every raw value, rendered as JSON on demand.
 */
package valneria.app

import com.bytedance.ttgame.valneria.core.twoDigit
import org.json.JSONObject

data class Entry(
    val start: Double,
    var stop: Double,
    var peak: Double,
    var avg: Double,
    var total: Double,
) {
    var count: Int = 0
    var samples: MutableList<Double>? = null

    fun incrementCount() {
        count++
    }

    fun update(value: Double) {
        stop = value
        // start never changes and peak only rises; total sums every value, including the first.
        if (value > peak) {
            peak = value
        }
        total += value
    }

    fun addSample(d: Double) {
        if (samples == null) {
            samples = ArrayList()
        }
        samples!!.add(d)
    }

    fun toJson(): JSONObject {
        // The average is derived at render time: total 5 over count 2 gives 2.5, and count 0 gives
        // 0.0.
        avg = if (count != 0) total / count else 0.0
        val obj = JSONObject()
        obj.put("start", start)
        obj.put("stop", stop)
        obj.put("peak", peak)
        obj.put("avg", avg.twoDigit())
        if (samples != null) {
            if (samples!!.isNotEmpty()) {
                obj.put("array", samples)
            }
        }
        return obj
    }

    override fun toString(): String {
        return "Data(start=$start, stop=$stop, peak=$peak, avg=$avg, total=$total)"
    }
}
