/*
 * Runs one agent on a fixed-rate schedule and folds each sample into per-metric Entry statistics.
 * start notifies the agent and plugins, then schedules sampleOnce every intervalMs starting at
 * once. Each run takes data from SampleManager, merges it into stats under the stats lock and
 * passes the raw map to plugins. stop sets a shared flag once, cancels the schedule and returns
 * the same stats map. A null sample also calls stop.
 */
package valneria.app

import com.bytedance.ttgame.valneria.adapter.IAgent
import com.bytedance.ttgame.valneria.adapter.IAgentPlugin
import com.bytedance.ttgame.valneria.core.Logger
import org.json.JSONObject
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class AgentWrapper(
    private val agent: IAgent,
    private val intervalMs: Int = 1000,
    private val type: Int = 0,
    private val detail: Int = 0,
) {
    private val tag = "AgentWrapper"
    private val stats: MutableMap<String, Entry> = HashMap()
    private val stopped = AtomicBoolean(false)
    private var sampleFuture: ScheduledFuture<*>? = null
    private var plugins: ArrayList<IAgentPlugin>? = null

    fun setPlugins(plugins: ArrayList<IAgentPlugin>?) {
        this.plugins = plugins
    }

    fun getInterval(): Int {
        return intervalMs
    }

    fun getName(): String {
        return agent.getName()
    }

    fun getPlugins(): ArrayList<IAgentPlugin>? {
        return plugins
    }

    fun getType(): Int {
        return type
    }

    fun start() {
        agent.onStart()
        plugins?.forEach {
            it.onStart()
        }
        // With no executor nothing is scheduled and sampleFuture stays null, so stop only
        // notifies.
        sampleFuture = ValneRiaLoopThread.executor?.scheduleAtFixedRate(
            { sampleOnce((this)) },
            0,
            intervalMs.toLong(),
            TimeUnit.MILLISECONDS
        )
    }

    fun stop(extra: Long): Map<String, Entry> {
        // Setting the flag under the stats lock waits out a merge in progress, and compareAndSet
        // lets only the first caller notify the agent and plugins; later calls just return stats.
        if (synchronized(stats) { stopped.compareAndSet(false, true) }) {
            sampleFuture?.cancel(true)
            agent.onStop(extra)
            plugins?.forEach {
                it.onStop()
            }
        }
        return stats
    }

    fun getDataBeforeEnd(): JSONObject {
        return agent.getDataBeforeEnd()
    }

    companion object {
        private fun sampleOnce(wrapper: AgentWrapper) {
            try {
                val map = SampleManager.sample(wrapper.agent, wrapper.intervalMs)
                if (map == null) {
                    Logger.w("sample data null and will stop agent = ${wrapper.getName()}")
                    wrapper.stop(0L)
                } else {
                    // Runs already underway skip merging once stopped, so the map that stop
                    // returned no longer changes.
                    synchronized(wrapper.stats) { if (!wrapper.stopped.get()) {
                        for (k in map.keys) {
                            // A key seen before updates its Entry: after a first 2, a value 3
                            // gives stop 3, peak 3, total 5 and count 2.
                            wrapper.stats[k]?.also {
                                val v = map[k] ?: return@also
                                if (wrapper.detail == 1) {
                                    it.addSample(v)
                                }
                                it.update(v)
                                it.incrementCount()
                            } ?: run {
                                val v = map[k] ?: return@run
                                // A new key seeds every field with its first value and gets count
                                // 1.
                                val entry = Entry(v, v, v, v, v)
                                if (wrapper.detail == 1) {
                                    entry.addSample(v)
                                }
                                wrapper.stats[k] = entry
                                entry.incrementCount()
                            }
                        }
                    } }
                    wrapper.plugins?.forEach {
                        it.onSampleData(map)
                    }
                }
            } catch (throwable: Throwable) {
                // Catching here keeps a thrown error from ending the fixed-rate schedule, which
                // stops after any run that throws.
                Logger.e(wrapper.tag, "sample data failed $throwable")
            }
        }
    }
}
