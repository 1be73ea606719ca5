/*
 * Sends a "binder_dead" monitor event whose JSON payload carries the throwable's message and stack
 * trace text.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.utils

import com.bytedance.gmvideoplayer.core.common.PlayerLog
import com.bytedance.gmvideoplayer.core.common.monitor.MonitorReporter
import org.json.JSONObject

internal object BinderDeathReporter {
    private const val BINDER_DEATH_EVENT = "binder_dead"
    private const val ERROR_MSG_KEY = "error_msg"
    private const val ERROR_STACK_KEY = "error_stack"

    /**
     * e.message may be null, and JSONObject.put with a null value removes the key, so the payload
     * may hold only the stack.
     */
    fun reportBinderDeath(e: Throwable) {
        MonitorReporter.reportEvent(
            BINDER_DEATH_EVENT,
            null,
            null,
            JSONObject().put(ERROR_MSG_KEY, e.message)
                .put(ERROR_STACK_KEY, PlayerLog.getStackTraceText(e))
        )
    }
}
