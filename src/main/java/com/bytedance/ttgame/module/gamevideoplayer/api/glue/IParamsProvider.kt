package com.bytedance.ttgame.module.gamevideoplayer.api.glue

interface IParamsProvider {
    fun getHostAid(): String
    fun isCNRegion(): Boolean
    fun getHostVersionCode(): Int
    fun getHostVersionName(): String
    fun getChannel(): String
    /**
     * The device id and both monitor URL lists may be null, so callers must handle absence.
     */
    fun getDeviceId(): String?
    fun getMonitorConfigUrls(): List<String>?
    fun getMonitorReportUrls(): List<String>?
}
