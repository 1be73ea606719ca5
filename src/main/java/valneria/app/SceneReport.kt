/*
 * Times one flow: start() stamps an uptime start and starts every wrapper in items, then report()
 * stops each wrapper with the elapsed cost, builds one JSON per wrapper and uploads it with cost,
 * scene, sample and params. Calling report() without start() measures cost from zero uptime.
 */
package valneria.app

import android.os.SystemClock
import com.bytedance.ttgame.valneria.core.merge
import org.json.JSONException
import org.json.JSONObject

/**
 * 帮助记录完整数据的一次流程
 */
class SceneReport(
    // 流程名称
    val name: String = "",
    // 场景标签
    private val sample: String
) {

    // 额外参数
    private var params: JSONObject? = null

    // 当前流程采集器（用于聚合同一类型的数据）
    internal var items = ArrayList<AgentWrapper>()

    // 开始时间
    private var startTime = 0L

    fun start() {
        startTime = SystemClock.uptimeMillis()
        items.forEach { it.start() }
    }

    fun report() {
        val map = HashMap<String, Any?>()

        val endTime = SystemClock.uptimeMillis()
        // For example, starting at 1000 ms and reporting at 1250 ms gives a cost of 250, which
        // goes to each stop() and into "cost".
        val cost = endTime - startTime

        for (item in items) {
            val json = JSONObject()
            // 采集间隔
            json.put("interval", item.getInterval())

            // 填充主数据
            item.stop(cost).forEach {
                json.put(it.key, it.value.toJson())
            }

            // 填充额外数据
            item.getDataBeforeEnd()?.let { json.merge(it) }
            // Wrappers sharing a name overwrite earlier entries.
            map[item.getName()] = json
        }

        // 记录场景的数据
        map["cost"] = cost
        map["scene"] = name
        map["sample"] = sample
        map["params"] = params

        ValneRiaImpl.getInstance().upload(map)
    }

    /**
     * 合并额外的数据
     */
    fun mergeParams(json: JSONObject) {
        // Empty input leaves params unchanged, so it can still upload as null.
        if (json.length() > 0) {
            if (this.params == null) {
                this.params = JSONObject()
            }
            this.params?.let { it.merge(json) }
        }
    }

    /**
     * 合并额外的数据
     */
    @Throws(JSONException::class)
    fun putParam(k: String, v: String) {
        if (this.params == null) {
            this.params = JSONObject()
        }
        this.params?.put(k, v)
    }
}
