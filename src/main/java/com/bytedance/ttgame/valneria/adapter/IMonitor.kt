/*
 * Upload sink for monitoring data that returns whether the header and data pair was uploaded.
 */
package com.bytedance.ttgame.valneria.adapter

import org.json.JSONException
import org.json.JSONObject

interface IMonitor {
    // 定义监控上报客户具体实现
    @Throws(JSONException::class)
    fun upload(header: JSONObject?, data: JSONObject?): Boolean

    // 定义所有的init json参数
    fun getParamsBeforeUpload(): JSONObject?
}
