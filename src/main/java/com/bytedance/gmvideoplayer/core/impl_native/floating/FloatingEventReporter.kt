/*
 * Builds monitoring events for the floating player and hands each one to
 * MonitorReporter.reportEvent as an event name plus JSON category and metric objects. Every
 * event's category carries currentUrl, which is one value shared by all calls and changed only
 * through setCurrentUrl, so that call must come before the events it should tag. Callers pass the
 * form type as FORM_WINDOW or FORM_FULLSCREEN. The page-dismiss and progress-slide events also
 * attach numeric metrics, while the show and click events carry category fields only.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

import com.bytedance.gmvideoplayer.core.common.monitor.MonitorReporter
import org.json.JSONObject

object FloatingEventReporter {
    private const val EVENT_PAGE_SHOW = "floating_page_show"
    private const val EVENT_PAGE_DISMISS = "floating_page_dismiss"
    private const val EVENT_WINDOW_CLICK = "floating_window_click"
    private const val EVENT_FULLSCREEN_CLICK = "floating_fullscreen_click"
    private const val EVENT_CLOSE_CLICK = "floating_close_click"
    private const val EVENT_PLAY_CLICK = "floating_play_click"
    private const val EVENT_PAUSE_CLICK = "floating_pause_click"
    private const val EVENT_PROGRESS_BAR_SLIDE = "floating_progress_bar_slide"
    private const val KEY_FORM_TYPE = "form_type"
    private const val KEY_REASON = "reason"
    private const val KEY_URL = "url"
    private const val KEY_STAY_DURATION = "stay_duration"
    private const val KEY_CURRENT_POSITION = "current_position"
    private const val KEY_REMAIN_DURATION = "remain_duration"
    private const val KEY_TOTAL_DURATION = "total_duration"
    private const val KEY_START_TIME = "start_time"
    private const val KEY_START_PROGRESS = "start_progress"
    private const val KEY_END_TIME = "end_time"
    private const val KEY_END_PROGRESS = "end_progress"
    const val FORM_WINDOW = "window"
    const val FORM_FULLSCREEN = "fullscreen"
    /**
     * Each report method reads this when it is called, so every event carries whatever url was
     * stored last.
     */
    private var currentUrl: String = ""

    fun reportPageShow(formType: String) {
        val category = JSONObject()
            .put(KEY_FORM_TYPE, formType)
            .put(KEY_URL, currentUrl)
        MonitorReporter.reportEvent(
            EVENT_PAGE_SHOW,
            category,
            null,
            null
        )
    }

    fun reportPageDismiss(formType: String, reason: Int,
                          stayDuration: Long, currentPosition: Double, totalDuration: Double) {
        val category = JSONObject()
            .put(KEY_FORM_TYPE, formType)
            .put(KEY_REASON, reason)
            .put(KEY_URL, currentUrl)

        // Position and duration arrive as Doubles, are multiplied by 1000 and truncated to Long,
        // and the remaining time is derived from them: totalDuration 12.5 and currentPosition 4.25
        // give 12500, 4250 and a remain of 8250. stayDuration is stored unchanged. Inputs of -1.0
        // for both give -1000, -1000 and 0.
        val metric = JSONObject()
            .put(KEY_STAY_DURATION, stayDuration)
            .put(KEY_TOTAL_DURATION, (totalDuration * 1000).toLong())
            .put(KEY_CURRENT_POSITION, (currentPosition * 1000).toLong())
            .put(KEY_REMAIN_DURATION, ((totalDuration - currentPosition) * 1000).toLong())
        MonitorReporter.reportEvent(
            EVENT_PAGE_DISMISS,
            category,
            metric,
            null
        )
    }

    fun reportWindowClick() {
        val category = JSONObject()
            .put(KEY_URL, currentUrl)
        MonitorReporter.reportEvent(
            EVENT_WINDOW_CLICK,
            category,
            null,
            null
        )
    }

    fun reportFullscreenClick() {
        val category = JSONObject()
            .put(KEY_URL, currentUrl)
        MonitorReporter.reportEvent(
            EVENT_FULLSCREEN_CLICK,
            category,
            null,
            null
        )
    }

    fun reportCloseClick(formType: String) {
        val category = JSONObject()
            .put(KEY_FORM_TYPE, formType)
            .put(KEY_URL, currentUrl)
        MonitorReporter.reportEvent(
            EVENT_CLOSE_CLICK,
            category,
            null,
            null
        )
    }

    fun reportPlayClick(formType: String) {
        val category = JSONObject()
            .put(KEY_FORM_TYPE, formType)
            .put(KEY_URL, currentUrl)
        MonitorReporter.reportEvent(
            EVENT_PLAY_CLICK,
            category,
            null,
            null
        )
    }

    fun reportPauseClick(formType: String) {
        val category = JSONObject()
            .put(KEY_FORM_TYPE, formType)
            .put(KEY_URL, currentUrl)
        MonitorReporter.reportEvent(
            EVENT_PAUSE_CLICK,
            category,
            null,
            null
        )
    }

    fun reportProgressBarSlide(
        startTime: Double,
        startProgress: Int,
        endTime: Double,
        endProgress: Int,
        totalDuration: Double
    ) {
        val category = JSONObject()
            .put(KEY_URL, currentUrl)
        // Unlike reportPageDismiss, the times and totalDuration are stored as raw Doubles with no
        // scaling, and the progress values are stored as given.
        val metric = JSONObject()
            .put(KEY_START_TIME, startTime)
            .put(KEY_END_TIME, endTime)
            .put(KEY_START_PROGRESS, startProgress)
            .put(KEY_END_PROGRESS, endProgress)
            .put(KEY_TOTAL_DURATION, totalDuration)
        MonitorReporter.reportEvent(
            EVENT_PROGRESS_BAR_SLIDE,
            category,
            null,
            metric
        )
    }

    /**
     * Stores the url that all later events put under the url key; nothing here checks or clears
     * it.
     */
    fun setCurrentUrl(url: String) {
        currentUrl = url
    }
}
