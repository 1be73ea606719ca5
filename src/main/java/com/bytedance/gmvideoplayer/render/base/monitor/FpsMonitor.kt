/*
 * Measures frame rate from onFrame timestamps. It logs the rate over each window of about 10
 * seconds. When frames stop for a second or more, or reset is called, it reports the rate since
 * the first frame through RendererMonitor and clears the counters.
 */
package com.bytedance.gmvideoplayer.render.base.monitor

import com.bytedance.gmvideoplayer.core.common.GlobalConfig
import com.bytedance.gmvideoplayer.core.common.PlayerLog

internal class FpsMonitor(private val rendererType: String) {

    companion object {
        private const val TAG = "FPSMonitor"
    }

    private var firstFrameTime = 0L
    private var lastFrameTime = 0L
    private var windowStartTime = 0L
    private var totalFrames = 0L
    private var windowFrames = 0L

    fun onFrame() {
        val currentTime = System.currentTimeMillis()
        // A gap of a second or more ends the current measurement
        if (lastFrameTime != 0L && firstFrameTime != lastFrameTime
            && currentTime - lastFrameTime >= 1000L
        ) {
            reset()
        }

        // Log the frame rate of each 10 second window
        if (windowStartTime != 0L && windowStartTime != lastFrameTime
            && currentTime - windowStartTime >= 10000L
        ) {
            // windowFrames counts frames up to the previous one, so 300 frames with 10000 ms
            // between window start and last frame gives 30.0 fps; the current frame then opens a
            // new window.
            report(windowFrames * 1000.0 / (lastFrameTime - windowStartTime), false)
            windowStartTime = 0L
            windowFrames = 0L
        }
        if (firstFrameTime == 0L) {
            firstFrameTime = currentTime
        }

        if (windowStartTime == 0L) {
            windowStartTime = currentTime
        }

        totalFrames++
        windowFrames++
        lastFrameTime = currentTime
    }

    fun reset() {
        val duration = lastFrameTime - firstFrameTime
        // A zero duration (no frames, or a single one) is skipped to avoid dividing by zero;
        // otherwise 120 frames over 4000 ms reports 30.0. lastFrameTime is left as is.
        if (duration != 0L) {
            report(totalFrames * 1000.0 / duration, isFinal = true)
        }
        firstFrameTime = 0L
        totalFrames = 0L
        windowStartTime = 0L
        windowFrames = 0L
    }

    private fun report(fps: Double, isFinal: Boolean) {
        if (GlobalConfig.instance.isDebugEnabled) {
            PlayerLog.debug(tag = TAG, "Renderer $rendererType fps is $fps")
        }
        // Only final rates leave this class; window rates are logged only when debug is enabled.
        if (isFinal) {
            RendererMonitor.reportFps(rendererType, fps)
        }
    }
}
