/*
 * Builds JSON payloads for renderer init, release, frame rate and read-failure events. Each
 * payload goes to MonitorReporter.reportEvent as category, metric and extra objects, with unused
 * slots passed as null.
 */
package com.bytedance.gmvideoplayer.render.base.monitor

import com.bytedance.gmvideoplayer.core.common.monitor.MonitorReporter
import org.json.JSONException
import org.json.JSONObject

internal object RendererMonitor {

    private const val INIT_EVENT = "renderer_init"
    private const val RELEASE_EVENT = "renderer_release"
    private const val FPS_EVENT = "renderer_fps"
    private const val READ_FAILED_EVENT = "renderer_read_failed"

    private const val WIDTH_KEY = "width"
    private const val HEIGHT_KEY = "height"
    private const val FPS_KEY = "fps"
    private const val MSG_KEY = "msg"
    private const val RENDERER_TYPE_KEY = "renderer_type"
    private const val LINEAR_COLOR_SPACE_KEY = "is_linear_color_space"


    @Throws(JSONException::class)
    fun reportInit(
        rendererType: String, width: Int, height: Int, isLinearColorSpace: Boolean
    ) {
        // Type and color space describe the renderer as category fields; the dimensions go in the
        // metric object.
        val categoryJson = JSONObject()
            .put(RENDERER_TYPE_KEY, rendererType)
            .put(LINEAR_COLOR_SPACE_KEY, isLinearColorSpace)
        val metricJson = JSONObject()
            .put(WIDTH_KEY, width)
            .put(HEIGHT_KEY, height)
        MonitorReporter.reportEvent(INIT_EVENT, categoryJson, metricJson, null)
    }

    fun reportRelease(rendererType: String) {
        val categoryJson = JSONObject().put(RENDERER_TYPE_KEY, rendererType)
        MonitorReporter.reportEvent(RELEASE_EVENT, categoryJson, null, null)
    }

    fun reportFps(rendererType: String, fps: Double) {
        val categoryJson = JSONObject().put(RENDERER_TYPE_KEY, rendererType)
        // JSONObject.put rejects NaN or infinite doubles with a JSONException.
        val metricJson = JSONObject().put(FPS_KEY, fps)
        MonitorReporter.reportEvent(FPS_EVENT, categoryJson, metricJson, null)
    }

    @Throws(JSONException::class)
    fun reportReadFailed(e: Exception) {
        // When the exception has no message, put with a null value leaves msg out of the object.
        val extraJson = JSONObject().put(MSG_KEY, e.message)
        MonitorReporter.reportEvent(READ_FAILED_EVENT, null, null, extraJson)
    }


}
