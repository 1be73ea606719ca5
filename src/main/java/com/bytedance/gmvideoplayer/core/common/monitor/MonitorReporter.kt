/*
 * Monitoring entry point that forwards events and common logs to whatever EventMonitor
 * GlobalConfig holds, and does nothing while none is present. Its init block runs on first access
 * and installs an SdkMonitorReporter only if no monitor is set yet; any throwable raised while
 * creating it, such as a missing SDK class, leaves the monitor null.
 */
package com.bytedance.gmvideoplayer.core.common.monitor

import android.content.Context
import com.bytedance.gmvideoplayer.core.common.GlobalConfig
import org.json.JSONObject

object MonitorReporter {

    init {
        if(GlobalConfig.instance.monitor == null) {
            GlobalConfig.instance.monitor = try {
                SdkMonitorReporter() //试图加载sdk_monitor类，若失败则为null
            }catch (e:Throwable){
                null
            }
        }
    }

    /**
     * 上报自定义事件
     */
    fun reportEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
        // Prefixes the service name, so "play" is sent as "gmvideoplayer_play".
        GlobalConfig.instance.monitor?.reportWithExtras("gmvideoplayer_$serviceName", category, metric, extra)
    }

    /**
     * 上报commonLog
     */
    fun reportCommonLog(tag: String, jsonObject: JSONObject) {
        GlobalConfig.instance.monitor?.report(tag, jsonObject)
    }

    fun init(context: Context){
        // Call after GlobalConfig's provider is set, since SdkMonitorReporter reads it here.
        GlobalConfig.instance.monitor?.init(context)
    }
}
