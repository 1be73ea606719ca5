/*
 * Relays callbacks from the player process to a local PlayerStateListener: onEvent goes to
 * onPlayerStateChanged, onState to onLoadStateChanged and onProgress to onVideoSizeChanged with
 * its width and height; clearListener turns later calls into no-ops.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.main

import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.multiprocess.PlayerStateListenerWrapper

class MainPlayerStateForwarder(private var mStateListener: PlayerStateListener?) :
    PlayerStateListenerWrapper.PlayerStateListenerWrapperStub() {

    override fun onEvent(eventCode: Int, arg1: Int, arg2: String?) {
        mStateListener?.onPlayerStateChanged(eventCode, arg1, arg2)
    }

    override fun onState(state: Int) {
        mStateListener?.onLoadStateChanged(state)
    }

    override fun onProgress(width: Int, height: Int) {
        mStateListener?.onVideoSizeChanged(width, height)
    }

    fun clearListener() {
        mStateListener = null
    }
}
