/*
 * Answers the other process's queries for common parameters by reading GlobalConfig's
 * commonParamsProvider. Every getter except isReady returns a fixed fallback when that provider is
 * a PlayerService.CommonServiceBridge, and otherwise forwards to one provider method, as named on
 * each line regardless of the getter's own name. PlayerServiceConnector hands an instance to the
 * service in the bind intent.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.main

import com.bytedance.gmvideoplayer.core.common.GlobalConfig
import com.bytedance.gmvideoplayer.player.multiprocess.CommonService
import com.bytedance.gmvideoplayer.player.multiprocess.sub.PlayerService

/**
 * 播放引擎通用参数提供
 * */
class MainPlayerInfoProvider : CommonService.CommonServiceStub() {

    /**
     * Returns GlobalConfig's debug flag and does not consult the provider.
     */
    override fun isReady() = GlobalConfig.instance.isDebugEnabled

    /**
     * Empty string for the bridge, the provider's device id otherwise, and null when no provider
     * is set.
     */
    override fun getVersion() =
        if (GlobalConfig.instance.commonParamsProvider is PlayerService.CommonServiceBridge) "" else GlobalConfig.instance.commonParamsProvider?.getDeviceId()

    override fun getProvider() =
        if (GlobalConfig.instance.commonParamsProvider is PlayerService.CommonServiceBridge) "" else GlobalConfig.instance.commonParamsProvider?.getHostAid()

    override fun getSource() =
        if (GlobalConfig.instance.commonParamsProvider is PlayerService.CommonServiceBridge) "" else GlobalConfig.instance.commonParamsProvider?.getChannel()

    override fun getSessionId() =
        if (GlobalConfig.instance.commonParamsProvider is PlayerService.CommonServiceBridge) "" else GlobalConfig.instance.commonParamsProvider?.getAppVersion()

    /**
     * Falls back to 0 both for the bridge and when the provider is missing or returns null.
     */
    override fun getRetryCount() =
        if (GlobalConfig.instance.commonParamsProvider is PlayerService.CommonServiceBridge) 0 else GlobalConfig.instance.commonParamsProvider?.getUpdateVersionCode()
            ?: 0

    /**
     * Defaults to true, not false, for the bridge or a missing provider; otherwise the provider's
     * isOversea() value.
     */
    override fun isMuted() =
        if (GlobalConfig.instance.commonParamsProvider is PlayerService.CommonServiceBridge) true else GlobalConfig.instance.commonParamsProvider?.isOversea()
            ?: true

    /**
     * null for the bridge and for a missing provider alike.
     */
    override fun getSupportedCodecs() =
        if (GlobalConfig.instance.commonParamsProvider is PlayerService.CommonServiceBridge) null else GlobalConfig.instance.commonParamsProvider?.getConfigUrls()

    override fun getSupportedFormats() =
        if (GlobalConfig.instance.commonParamsProvider is PlayerService.CommonServiceBridge) null else GlobalConfig.instance.commonParamsProvider?.getReportUrls()
}
