/*
 * Returns an agent's sample data. When interval checks are on, it reuses a cached map, kept per
 * agent name, if the last fresh sample is too recent.
 */
package valneria.app

import android.os.SystemClock
import android.util.ArrayMap
import com.bytedance.ttgame.valneria.adapter.IAgent
import java.util.concurrent.ConcurrentHashMap

internal object SampleManager {
    private val dataCache = ConcurrentHashMap<String, ArrayMap<String, Double>>()
    private val timestampCache = ConcurrentHashMap<String, Long>()

    fun sample(agent: IAgent, interval: Int): ArrayMap<String, Double>? {
        val curr = SystemClock.uptimeMillis()
        if (ConfigStore.isIntervalCheck) {
            timestampCache[agent.getName()]?.also {
                val diff = curr - it
                // With interval 1000, a gap of 994 ms reuses the cache and 995 samples again; a
                // negative gap also samples again.
                if (diff in 0 until interval - 5) {
                    // return cache data
                    dataCache[agent.getName()]?.also { cache ->
                        agent.getCacheData(cache)
                        return cache
                    }
                }
            }
            return sampleAndStore(agent, curr, interval)
        }
        // With interval checks off, nothing is cached and every call samples.
        return agent.sampleData(interval)
    }

    private fun sampleAndStore(
        agent: IAgent,
        timestamp: Long,
        interval: Int
    ): ArrayMap<String, Double>? {
        val result = agent.sampleData(interval)
        // A null sample leaves the previous cache and timestamp in place.
        if (result == null) {
            return null
        }
        dataCache[agent.getName()] = result
        timestampCache[agent.getName()] = timestamp
        return result
    }

    fun getCachedData(name: String): ArrayMap<String, Double>? {
        return dataCache[name]
    }
}
