/*
 * Sends monitoring data as analytics events through AppLog classes found by reflection at run
 * time, so nothing here links against them directly. upload attaches the header, tags the event
 * with a marker chosen by cn, fires it and optionally flushes, and every reflection failure is
 * caught and logged.
 */
package com.bytedance.ttgame.valneria

import com.bytedance.ttgame.valneria.adapter.IMonitor
import com.bytedance.ttgame.valneria.core.Logger

import org.json.JSONObject

class AppLogMonitorImpl constructor(private val flush: Boolean = false, private val cn: Boolean = false) :
    IMonitor {

    companion object {
        private const val TAG = "AppLogMonitorImpl"
    }

    /**
     * The marker is written into the caller's own object before sending. Invoking with a null
     * receiver requires onEventV3 to be static, and any failure, such as the class being absent,
     * is logged and swallowed.
     */
    private fun requestTrackSDKEvent(element: JSONObject) {
        try {
            if (cn) {
                element.put("params_for_special", "xuanwu")
            } else {
                element.put("params_for_special", "xuanwu_overseas")
            }
            //通过反射调用 com.ss.android.common.lib.AppLogNewUtils.onEventV3(String event_name, JSONObject JSONObject)
            val clazz: Class<out Any?> = Class.forName("com.ss.android.common.lib.AppLogNewUtils")
            val method = clazz.getDeclaredMethod("onEventV3", String::class.java, JSONObject::class.java)
            method.isAccessible = true
            method.invoke(null, "mgame_valneria", element)
        } catch (throwable: Throwable) {
            Logger.e(TAG, "call applog failed")
            throwable.printStackTrace()
        }
    }

    /**
     * Null data sends nothing, yet true is returned in every case; header is stored under the
     * header key of data itself. The flush still runs if sending failed, since that failure is
     * caught inside requestTrackSDKEvent.
     */
    override fun upload(header: JSONObject?, data: JSONObject?): Boolean {
        data?.let {
            it.put("header", header)
            requestTrackSDKEvent(it)
            Logger.d(TAG, "submit")
            try {
                if (flush) {
                    val clazz: Class<out Any?> = Class.forName("com.ss.android.common.applog.AppLog")
                    val method = clazz.getDeclaredMethod("flush")
                    method.isAccessible = true
                    method.invoke(null)
                }
            } catch (throwable: Throwable) {
                Logger.e(TAG, "log flush error")
                throwable.printStackTrace()
            }
        }
        return true
    }

    override fun getParamsBeforeUpload(): JSONObject? {
        return null
    }
}
