/*
 * EventMonitor backed by the SDKMonitor library. Events are dropped until init validates
 * GlobalConfig's provider, chooses the oversea or domestic app id, registers the config and report
 * URLs and starts the SDK; the non-empty app id then marks it as ready. The shared default
 * category, metric and extra objects are merged into each event's objects before they go to
 * SDKMonitorUtils for that app id. In debug mode every event is also logged at error level,
 * whether or not it is sent.
 */
package com.bytedance.gmvideoplayer.core.common.monitor

import android.content.Context
import com.bytedance.framwork.core.sdkmonitor.SDKMonitor
import com.bytedance.framwork.core.sdkmonitor.SDKMonitorUtils
import com.bytedance.gmvideoplayer.core.common.CommonParamsProvider
import com.bytedance.gmvideoplayer.core.common.GlobalConfig
import com.bytedance.gmvideoplayer.core.common.PlayerLog
import org.json.JSONObject

internal class SdkMonitorReporter : EventMonitor {

    companion object {
        private const val TAG = "SdkMonitor"
        private const val OVERSEA_APP_ID = "434620"
        private const val DOMESTIC_APP_ID = "442408"
    }

    /**
     * This same map is returned to the SDK through getCommonParams; init adds the oversea entry
     * before the SDK starts.
     */
    private val commonParams = HashMap<String, String>()
    private val categoryJson = JSONObject()
    private val metricJson = JSONObject()
    private val extraJson = JSONObject()
    /**
     * Empty until init succeeds; report and reportWithExtras return early while it is empty.
     */
    private var appId: String = ""
    private var isInitialed = false

    init {
        // Calls into SDKMonitorUtils at construction, so a missing or broken SDK fails here,
        // inside MonitorReporter's try/catch, rather than on a later event.
        SDKMonitorUtils.getSdkVersion()
    }

    override fun reportWithExtras(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
        if (GlobalConfig.instance.isDebugEnabled) {
            PlayerLog.error(
                TAG, "event: " + serviceName +
                        "\ncategory: " + category +
                        "\nmetric: " + metric +
                        "\nextra: " + extra
            )
        }
        if (appId.isEmpty()) {
            return
        }
        // A null argument is replaced by the shared default; a non-null one is modified in place
        // by mergeJson and sent.
        SDKMonitorUtils.getInstance(appId).monitorEvent(
            serviceName,
            if (category == null) categoryJson else mergeJson(category, categoryJson),
            if (metric == null) metricJson else mergeJson(metric, metricJson),
            if (extra == null) extraJson else mergeJson(extra, extraJson)
        )
    }

    override fun report(tag: String, jsonObject: JSONObject) {
        if (GlobalConfig.instance.isDebugEnabled) {
            PlayerLog.error(TAG, "commonLog event: $tag\n$jsonObject")
        }
        if (appId.isEmpty()) {
            return
        }
        SDKMonitorUtils.getInstance(appId).monitorCommonLog(tag, jsonObject)
    }

    override fun init(context: Context) {
        // Skips repeat calls only after a success; a rejected provider returns before the flag is
        // set, so init can be tried again.
        if(isInitialed){
            return
        }
        val provider = GlobalConfig.instance.commonParamsProvider
        if(provider == null || isProviderInvalid(provider)){
            PlayerLog.error(TAG, "commonParamsProvider is null or illegal init params")
            return
        }

        //环境选择：如果是海外版，选海外环境，否则选国内环境
        appId = if(provider.isOversea()) OVERSEA_APP_ID else DOMESTIC_APP_ID

        if (!provider.isOversea()) {//国内需要传这个参数
            commonParams["oversea"] = "1"
        }

        //config地址
        SDKMonitorUtils.setConfigUrl(appId, provider.getConfigUrls()!!)

        //上报地址
        SDKMonitorUtils.setDefaultReportUrl(appId, provider.getReportUrls()!!)

        // The !! calls above cannot throw, because isProviderInvalid rejects null or empty URL
        // lists; the device id is not validated, and a null one leaves its key out, since
        // JSONObject.put with null removes the mapping.
        val params = JSONObject()
            .put("device_id", provider.getDeviceId())
            .put("host_aid", provider.getHostAid())
            .put("sdk_version", "0.0.2-alpha.70")
            .put("sdk_version_code", 290)
            .put("channel", provider.getChannel())
            .put("app_version", provider.getAppVersion())
            .put("update_version_code", provider.getUpdateVersionCode())

        // Passes the application context rather than the caller's; the callback hands back the
        // live commonParams map and no session id.
        SDKMonitorUtils.initMonitor(context.applicationContext, appId, params, object : SDKMonitor.c {
            override fun getCommonParams(): Map<String, String>? {
                return commonParams
            }

            override fun getSessionId(): String? {
                return null
            }
        })
        // Set last, so an exception from any step above leaves init retryable.
        isInitialed = true
    }

    /**
     * Returns true on the first missing value: empty aid, channel or app version, an update
     * version code of zero or less, or empty URL lists.
     */
    private fun isProviderInvalid(provider:CommonParamsProvider):Boolean{
        if(provider.getHostAid().isNullOrEmpty()) return true
        if(provider.getChannel().isNullOrEmpty()) return true
        if(provider.getAppVersion().isNullOrEmpty()) return true
        if(provider.getUpdateVersionCode() <=0) return true
        if(provider.getConfigUrls().isNullOrEmpty()) return true
        if(provider.getReportUrls().isNullOrEmpty()) return true

        return false
    }

    /**
     * Copies every key of another into target, overwriting target's value on a clash, and returns
     * target itself, so the caller's JSON gains the default keys.
     */
    private fun mergeJson(target: JSONObject, another: JSONObject): JSONObject {
        val iterator = another.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            target.put(key, another.opt(key))
        }
        return target
    }

}
