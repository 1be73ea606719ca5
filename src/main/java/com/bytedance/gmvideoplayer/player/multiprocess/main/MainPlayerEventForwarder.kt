/*
 * Receives player events over Binder and hands them to the local listener; once clearListener
 * runs, later events are dropped.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.main

import com.bytedance.gmvideoplayer.player.base.api.PlayerEventListener
import com.bytedance.gmvideoplayer.player.multiprocess.PlayerEventListenerWrapper

class MainPlayerEventForwarder(private var mEventListener: PlayerEventListener?) :
    PlayerEventListenerWrapper.Stub() {
    override fun notifyEvent(event: Int, info: String?) {
        mEventListener?.onPlayerEvent(event, info)
    }

    fun clearListener() {
        mEventListener = null
    }
}
