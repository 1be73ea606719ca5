/*
 * Turns player lifecycle, preload and SEI moments into named monitoring events. Each event goes to
 * MonitorReporter.reportEvent as an event name plus up to three JSONObjects, while report passes a
 * raw log straight through. Every method except report tags the event with player_type, and every
 * non-preload method also adds a data_type. Numeric values such as size and duration go in the
 * third argument, and optional caller data goes in the fourth. The object holds no state, so its
 * methods can be called in any order.
 */
package com.bytedance.gmvideoplayer.player.base.monitor

import com.bytedance.gmvideoplayer.core.common.monitor.MonitorReporter
import org.json.JSONObject

/**
 * 播放器监控
 */
object PlayerMonitor {

    /**
     * reportLoad always sends DATA_TYPE_URL and reportLoadSize always sends DATA_TYPE_SIZE. The
     * other methods pass on whatever dataType the caller gives them.
     */
    const val DATA_TYPE_URL = 1
    const val DATA_TYPE_SIZE = 2

    private const val LOAD_EVENT = "player_load"
    private const val PREPARED_EVENT = "player_prepared"

    private const val COMPLETION_EVENT = "player_completion"

    private const val ERROR_EVENT = "player_error"

    private const val PLAYING_EVENT = "player_playing"
    private const val PAUSED_EVENT = "player_paused"
    private const val ACTION_PLAY_EVENT = "player_action_play"
    private const val ACTION_PAUSE_EVENT = "player_action_pause"
    private const val ACTION_STOP_EVENT = "player_action_stop"

    private const val PRELOAD_START_EVENT = "player_preload_start"
    private const val PRELOAD_RESULT_EVENT = "player_preload_result"
    private const val PRELOAD_HIT_EVENT = "player_preload_hit"

    private const val RELEASE_EVENT = "player_release"

    private const val SEI_UPDATE_EVENT = "player_sei_update"

    private const val PLAYER_TYPE_KEY = "player_type"
    private const val DATA_TYPE_KEY = "data_type"
    private const val URL_KEY = "url"
    private const val SIZE_KEY = "size"
    private const val DURATION_KEY = "duration"
    private const val ERROR_CODE_KEY = "error_code"
    private const val ERROR_MSG_KEY = "error_msg"

    /**
     * With Android's org.json, put with a null value removes the key. A null url therefore yields
     * a log holding only player_type and data_type 1.
     */
    fun reportLoad(playerType: String, url: String?) {
        val log = JSONObject()
            .put(URL_KEY, url)
            .put(PLAYER_TYPE_KEY, playerType)
            .put(DATA_TYPE_KEY, DATA_TYPE_URL)
        MonitorReporter.reportEvent(LOAD_EVENT, log, null, null)
    }

    /**
     * size goes in the third argument rather than alongside the tags, no url is sent, and
     * data_type is 2.
     */
    fun reportLoadSize(playerType: String, size: Long) {
        val extra = JSONObject()
            .put(PLAYER_TYPE_KEY, playerType)
            .put(DATA_TYPE_KEY, DATA_TYPE_SIZE)
        val metric = JSONObject()
            .put(SIZE_KEY, size)
        MonitorReporter.reportEvent(LOAD_EVENT, extra, metric, null)
    }

    /**
     * attachment defaults to null and is passed through unchanged. The codec ids and types go in
     * with the tags, while duration alone goes in the third argument.
     */
    fun reportPrepared(
        playerType: String,
        url: String,
        dataType: Int,
        duration: Long,
        vCodecType: Int,
        vCodecId: Int,
        aCodecType: Int,
        aCodecId: Int,
        attachment: JSONObject? = null
    ) {
        val extra = JSONObject()
            .put(PLAYER_TYPE_KEY, playerType)
            .put(DATA_TYPE_KEY, dataType)
            .put(URL_KEY, url)
            .put("v_codec_type", vCodecType)
            .put("v_codec_id", vCodecId)
            .put("a_codec_type", aCodecType)
            .put("a_codec_id", aCodecId)
        val metric = JSONObject()
            .put(DURATION_KEY, duration)
        MonitorReporter.reportEvent(PREPARED_EVENT, extra, metric, attachment)
    }

    fun reportCompletion(playerType: String, dataType: Int, attachment: JSONObject? = null) {
        val extra = JSONObject()
            .put(PLAYER_TYPE_KEY, playerType)
            .put(DATA_TYPE_KEY, dataType)
        MonitorReporter.reportEvent(COMPLETION_EVENT, extra, null, attachment)
    }

    fun reportError(playerType: String, url: String, dataType: Int, errorCode: Int, errorMsg: String?, attachment: JSONObject? = null) {
        val extra = JSONObject()
            .put(PLAYER_TYPE_KEY, playerType)
            .put(DATA_TYPE_KEY, dataType)
            .put(ERROR_CODE_KEY, errorCode)
            .put(URL_KEY, url)
        // put returns the same object, so a non-null attachment is changed in place and the
        // caller's JSONObject gains error_msg. A null errorMsg instead removes any error_msg key
        // already in it.
        val finalAttachment = (attachment ?: JSONObject()).put(ERROR_MSG_KEY, errorMsg)
        MonitorReporter.reportEvent(ERROR_EVENT, extra, null, finalAttachment)
    }

    /**
     * reportPlaying through reportActionStop share one shape: player_type and data_type in the
     * second argument, nothing in the third, and the caller's attachment, possibly null, in the
     * fourth.
     */
    fun reportPlaying(playerType: String, dataType: Int, attachment: JSONObject? = null) {
        val extra = JSONObject()
            .put(PLAYER_TYPE_KEY, playerType)
            .put(DATA_TYPE_KEY, dataType)
        MonitorReporter.reportEvent(PLAYING_EVENT, extra, null, attachment)
    }

    fun reportPaused(playerType: String, dataType: Int, attachment: JSONObject? = null) {
        val extra = JSONObject()
            .put(PLAYER_TYPE_KEY, playerType)
            .put(DATA_TYPE_KEY, dataType)
        MonitorReporter.reportEvent(PAUSED_EVENT, extra, null, attachment)
    }

    fun reportActionPlay(playerType: String, dataType: Int, attachment: JSONObject? = null) {
        val extra = JSONObject()
            .put(PLAYER_TYPE_KEY, playerType)
            .put(DATA_TYPE_KEY, dataType)
        MonitorReporter.reportEvent(ACTION_PLAY_EVENT, extra, null, attachment)
    }

    fun reportActionPause(playerType: String, dataType: Int, attachment: JSONObject? = null) {
        val extra = JSONObject()
            .put(PLAYER_TYPE_KEY, playerType)
            .put(DATA_TYPE_KEY, dataType)
        MonitorReporter.reportEvent(ACTION_PAUSE_EVENT, extra, null, attachment)
    }

    fun reportActionStop(playerType: String, dataType: Int, attachment: JSONObject? = null) {
        val extra = JSONObject()
            .put(PLAYER_TYPE_KEY, playerType)
            .put(DATA_TYPE_KEY, dataType)
        MonitorReporter.reportEvent(ACTION_STOP_EVENT, extra, null, attachment)
    }

    /**
     * Preload reports carry no data_type. The url goes in the attachment, so a null url leaves the
     * attachment an empty object.
     */
    fun reportPreloadStart(playerType: String, url: String?) {
        val dimension = JSONObject().put(PLAYER_TYPE_KEY, playerType)
        val attachment = JSONObject().put(URL_KEY, url)
        MonitorReporter.reportEvent(PRELOAD_START_EVENT, dimension, null, attachment)
    }

    /**
     * errorCode sits with player_type in the second argument and duration goes in the third. url
     * and errorMsg go in the attachment, and each is dropped when null.
     */
    fun reportPreloadResult(playerType: String, url: String?, duration: Long, errorCode: Int, errorMsg: String?) {
        val extra = JSONObject().put(PLAYER_TYPE_KEY, playerType).put(ERROR_CODE_KEY, errorCode)
        val metrics = JSONObject().put(DURATION_KEY, duration)
        val attachment = JSONObject().put(URL_KEY, url).put(ERROR_MSG_KEY, errorMsg)
        MonitorReporter.reportEvent(PRELOAD_RESULT_EVENT, extra, metrics, attachment)
    }

    fun reportPreloadHit(playerType: String, url: String?, size: Long) {
        val extra = JSONObject().put(PLAYER_TYPE_KEY, playerType)
        // dimension holds size and is passed as the third argument, the same slot reportLoadSize
        // uses for size.
        val dimension = JSONObject().put(SIZE_KEY, size)
        val attachment = JSONObject().put(URL_KEY, url)
        MonitorReporter.reportEvent(PRELOAD_HIT_EVENT, extra, dimension, attachment)
    }

    fun reportRelease(playerType: String, dataType: Int, attachment: JSONObject? = null) {
        val extra = JSONObject()
            .put(PLAYER_TYPE_KEY, playerType)
            .put(DATA_TYPE_KEY, dataType)
        MonitorReporter.reportEvent(RELEASE_EVENT, extra, null, attachment)
    }

    /**
     * SEI updates use the same shape as the play and pause reports.
     */
    fun reportSeiUpdate(playerType: String, dataType: Int, attachment: JSONObject? = null) {
        val extra = JSONObject()
            .put(PLAYER_TYPE_KEY, playerType)
            .put(DATA_TYPE_KEY, dataType)
        MonitorReporter.reportEvent(SEI_UPDATE_EVENT, extra, null, attachment)
    }

    /**
     * Calls reportCommonLog only when both name and logType are non-null. Otherwise the log is
     * dropped without any signal.
     */
    fun report(name: String?, logType: JSONObject?) {
        if (name != null && logType != null) {
            MonitorReporter.reportCommonLog(name, logType)
        }
    }
}
