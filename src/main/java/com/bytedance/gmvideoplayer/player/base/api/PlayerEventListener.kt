/*
 * Callback that receives an integer event code with optional string data.
 */
package com.bytedance.gmvideoplayer.player.base.api

interface PlayerEventListener {

    companion object {
        const val DEFAULT_EVENT_CODE = 1000
    }

    fun onPlayerEvent(event: Int, data: String?)
}
