/*
 * Implements the NetworkClient contract with OkHttp, offering a GET and two POST variants, one
 * with form fields and one with raw bytes. Each builds a fresh client, sends the request
 * synchronously on the calling thread and returns the response body as a string. Whenever a
 * response arrives, the listener configured on CrashService is told whether the status was
 * successful. Any thrown error, including a null or unparseable URL, is logged and turned into an
 * empty string, so callers cannot tell a failure from an empty body.
 */
package gsdk.impl.crash.isolate

import android.util.Log
import android.util.Pair
import com.bytedance.common.utility.NetworkClient
import com.bytedance.ttgame.module.crash.CrashService
import com.bytedance.ttgame.module.crash.OnNetworkClientListener
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class DefaultNetworkClient : NetworkClient() {
    private val tag = "DefaultOkHttpClient"
    /**
     * execute() blocks until the response arrives or a timeout fires, so callers must run this off
     * the main thread.
     */
    override fun get(url: String?, header: MutableMap<String, String?>?, callback: NetworkClient.RequestContext?): String {
        Log.d(tag,"request get: $url")
        // A new client per call means no connection pool is shared between requests; reads may
        // wait up to 100 seconds, connects and writes up to 60.
        val okHttpClient = OkHttpClient.Builder()
                .readTimeout(100, TimeUnit.SECONDS) //设置读取超时时间
                .connectTimeout(60, TimeUnit.SECONDS) //设置请求超时时间
                .writeTimeout(60, TimeUnit.SECONDS) //设置写入超时时间
                .build()
        val builder = Request.Builder()
        try {
            // A null URL, or one toHttpUrlOrNull cannot parse, makes the !! throw; the catch below
            // then returns an empty string and the listener is never notified.
            val request = builder.url(url?.toHttpUrlOrNull()!!.newBuilder()
                    .build())
                    .get()
                    .headers(buildHeaders(header))
                    .build()
            //3、创建Call对象
            val call = okHttpClient.newCall(request)
            //4、发送请求
            val response = call.execute()
            //检测请求是否成功
            if (response.isSuccessful) {
                // The listener learns only true or false and the URL, not the status code or body.
                CrashService.getInstance().config?.networkClientListener?.let { notifyListener(true, url, it) }
            } else {
                CrashService.getInstance().config?.networkClientListener?.let { notifyListener(false, url, it) }
            }
            // Reading the body consumes it, and a missing body also yields an empty string.
            return response.body?.string() ?: ""
        } catch (e: Throwable) {
            Log.e(tag,"get request failed")
            e.printStackTrace()
        }
        return ""
    }

    override fun post(url: String?, params: List<Pair<String, String>>?, header: MutableMap<String, String?>?, callback: NetworkClient.RequestContext?): String {
        Log.d(tag,"request post: $url")
        val okHttpClient = OkHttpClient.Builder()
                .readTimeout(100, TimeUnit.SECONDS) //设置读取超时时间
                .connectTimeout(60, TimeUnit.SECONDS) //设置请求超时时间
                .writeTimeout(60, TimeUnit.SECONDS) //设置写入超时时间
                .build()
        val builder = Request.Builder()
        try {
            val urlBuilder = url?.toHttpUrlOrNull()!!.newBuilder()
            val formBuilder: FormBody.Builder = FormBody.Builder()
            if (params != null) {
                for (entry in params) {
                    // Pairs are added in list order, and repeated names stay as separate form
                    // fields.
                    formBuilder.add(entry.first, entry.second)
                }
            }
            // With null or empty params this is an empty form body, still sent as a POST.
            val formBody: FormBody = formBuilder.build()
            val request = builder.url(urlBuilder.build())
                    .post(formBody)
                    .headers(buildHeaders(header))
                    .build()
            //3、创建Call对象
            val call = okHttpClient.newCall(request)
            //4、发送请求
            val response = call.execute()
            //检测请求是否成功
            if (response.isSuccessful) {
                CrashService.getInstance().config?.networkClientListener?.let { notifyListener(true, url, it) }
            } else {
                CrashService.getInstance().config?.networkClientListener?.let { notifyListener(false, url, it) }
            }
            return response.body?.string() ?: ""
        } catch (e: Throwable) {
            Log.e(tag,"post request failed")
            e.printStackTrace()
        }
        return ""
    }

    override fun post(url: String?, bytes: ByteArray?, header: MutableMap<String, String?>?, callback: NetworkClient.RequestContext?): String {
        Log.d(tag,"request post: $url")
        val okHttpClient = OkHttpClient.Builder()
                .readTimeout(100, TimeUnit.SECONDS) //设置读取超时时间
                .connectTimeout(60, TimeUnit.SECONDS) //设置请求超时时间
                .writeTimeout(60, TimeUnit.SECONDS) //设置写入超时时间
                .build()
        val builder = Request.Builder()
        try {
            val urlBuilder = url?.toHttpUrlOrNull()!!.newBuilder()
            val request = builder.url(urlBuilder.build())
                    .post(bytes!!.toRequestBody(null))
                    .headers(buildHeaders(header))
                    .build()
            //3、创建Call对象
            val call = okHttpClient.newCall(request)
            //4、发送请求
            val response = call.execute()
            //检测请求是否成功
            if (response.isSuccessful) {
                CrashService.getInstance().config?.networkClientListener?.let { notifyListener(true, url, it) }
            } else {
                CrashService.getInstance().config?.networkClientListener?.let { notifyListener(false, url, it) }
            }
            return response.body?.string() ?: ""
        } catch (e: Throwable) {
            Log.e(tag,"post request failed")
            e.printStackTrace()
        }
        return ""
    }

    private fun notifyListener(success: Boolean, url: String?, listener: OnNetworkClientListener?) {
        // Values are strings, so a successful response for url u gives {success=true, url=u}.
        listener?.onFinished(HashMap<String, String?>().apply {
            this["success"] = success.toString()
            this["url"] = url
        })
    }

    private fun buildHeaders(header: MutableMap<String, String?>?): Headers {
        val okHeaderBuilder = Headers.Builder()
        header?.keys?.forEach {
            // return@forEach skips only the current key, so an entry with a null value is left out
            // while the remaining headers are still added.
            okHeaderBuilder.add(name = it, value = header[it] ?: return@forEach)
        }
        return okHeaderBuilder.build()
    }
}
