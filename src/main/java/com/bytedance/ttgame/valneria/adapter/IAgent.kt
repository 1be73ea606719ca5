package com.bytedance.ttgame.valneria.adapter

import android.util.ArrayMap
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * One collector. sampleData returns metric name to value for the given interval.
 */
interface IAgent {
    // 定义Agent采集的service名称
    fun getName(): String

    // agent start callback
    fun onStart()

    // agent采集实现
    @Throws(IOException::class)
    fun sampleData(interval: Int): ArrayMap<String, Double>

    // 准备结束前的上报数据处理
    // 比如结束时,表示, 以前的静态表述数据, 如启动速度, 会在这个接口实现
    @Throws(JSONException::class)
    fun getDataBeforeEnd(): JSONObject

    // 上报实现
    fun onStop(cost: Long)

    // cache result of getDataBeforeEnd
    fun getCacheData(cache: ArrayMap<String, Double>?)
}
