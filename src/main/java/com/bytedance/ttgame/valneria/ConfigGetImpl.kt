package com.bytedance.ttgame.valneria

import com.bytedance.ttgame.valneria.adapter.ConfigProtocol
import com.bytedance.ttgame.valneria.adapter.IConfigGet
import com.bytedance.ttgame.valneria.core.Logger
import com.google.gson.Gson
import com.privotix.unityplugin.SystemProperties
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class ConfigGetImpl: IConfigGet {

    private fun getBaseUrl(): String {
        val region = ValneRia.instance().getConfig()?.serverRegion
        // The device property debug.valneria.config.url (adb shell setprop) names another server,
        // such as one on this machine. Else only regions 10 and 20 have a host. Any other value,
        // or no config, gives "" and request returns null without a network call.
        val server = SystemProperties.get("debug.valneria.config.url", "")
        return when {
            server.isNotEmpty() -> server
            region == 10 -> "https://config-sg.example/"
            region == 20 -> "https://config-va.example/"
            else -> ""
        }
    }

    override fun request(): ConfigProtocol? {
        var protocol: ConfigProtocol? = null
        // execute() below blocks, so request must not run on the main thread.
        val client = OkHttpClient.Builder().readTimeout(100, TimeUnit.SECONDS).connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build()
        val builder = Request.Builder()
        val baseUrl = getBaseUrl()
        try {
            if (baseUrl.isNotEmpty()) {
                // The !! throws on a malformed URL; the catch below turns that into a null result.
                val urlBuilder: HttpUrl.Builder = "${baseUrl}service/settings/v3/".toHttpUrlOrNull()!!.newBuilder()
                urlBuilder.addQueryParameter("aid", ValneRia.instance().getAppId())
                urlBuilder.addQueryParameter("device_id", ValneRia.instance().getDeviceId())
                val request = builder.url(urlBuilder.build()).addHeader("Content-Type", "application/json").get().build()
                val response = client.newCall(request).execute()
                val result = response.body?.string()
                val responseData = Gson().fromJson(result, SettingsResponseData::class.java)
                // The result stays null on a non-success response, when "valneria_config" is
                // missing, or on any thrown error.
                if (responseData != null && responseData.isSuccess()) {
                    val any = responseData.data?.settings?.get("valneria_config")
                    val content = any?.toString()
                    protocol = any?.let {
                        ConfigProtocol(content!!)
                    }
                }
            }else {
                Logger.e("ConfigGetImpl", "base url empty")
            }
        } catch (e: Throwable) {
            Logger.e("ConfigGetImpl","fail to request $e")
        }
        return protocol
    }
}
