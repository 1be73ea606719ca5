/*
 * Process-wide mutable settings shared by the logger and the monitoring code: a debug flag, the
 * host's parameter provider and the active event monitor.
 */
package com.bytedance.gmvideoplayer.core.common

import com.bytedance.gmvideoplayer.core.common.monitor.EventMonitor

object GlobalConfig {

    /**
     * The form its callers use, as of a singleton.
     */
    @JvmStatic
    val instance: GlobalConfig
        get() = this

    var isDebugEnabled = false

    /**
     * Writable only through setCommonParamsProvider; SdkMonitorReporter.init reads it, so set it
     * before monitoring is initialized.
     */
    var commonParamsProvider: CommonParamsProvider? = null
        private set

    var monitor:EventMonitor? = null
        set(value) {
            field = value
        }

    fun setCommonParamsProvider(provider: CommonParamsProvider?){
        commonParamsProvider = provider
    }
}
