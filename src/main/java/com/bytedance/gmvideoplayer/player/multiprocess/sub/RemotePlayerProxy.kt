/*
 * Serves player commands and queries for a caller holding a CommonPlayerBehaviourWrapper. Every
 * command is wrapped in a lambda and handed to actionInvoker, which decides where and whether it
 * runs against the player. Queries call behaviourProvider directly and fall back to false, 0.0f or
 * -1 when it yields null. Listener wrappers are adapted into local PlayerStateListener and
 * PlayerEventListener objects whose callbacks forward through callSafely. The two maps are read
 * and written only inside actionInvoker lambdas.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.sub

import com.bytedance.gmvideoplayer.player.base.api.PlaybackOptions
import com.bytedance.gmvideoplayer.player.base.api.Player
import com.bytedance.gmvideoplayer.player.base.api.PlayerEventListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.multiprocess.CommonPlayerBehaviourWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.PlayerEventListenerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.PlayerStateListenerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.utils.BinderCallHelper.callSafely

/**
 * Description:通过CommonPlayerBehaviourWrapper代理调用,切回主线程的逻辑
 */
internal class RemotePlayerProxy(
    private val actionInvoker: ((Player) -> Unit) -> Unit,
    private val behaviourProvider: () -> Player?
) : CommonPlayerBehaviourWrapper.Stub() {

    /**
     * The key is the caller's wrapper and the value is the adapter registered on the player. A
     * later remove must hand the player that same adapter object, and this map is how it finds it.
     */
    private val playerStateListeners =
        hashMapOf<PlayerStateListenerWrapper, PlayerStateListener>()
    private val playerEventListeners =
        hashMapOf<PlayerEventListenerWrapper, PlayerEventListener>()

    override fun setDataSource(url: String?) = actionInvoker {
        it.setUrl(url)
    }

    override fun setDataSource(url: String?, options: PlaybackOptions?) = actionInvoker {
        // Null options fall back to the plain URL call rather than passing null on.
        if (options == null) {
            it.setUrl(url)
        } else {
            it.setUrlWithOptions(url, options)
        }
    }

    override fun start() = actionInvoker {
        it.play()
    }

    override fun pause() = actionInvoker {
        it.pause()
    }

    override fun stop() = actionInvoker {
        it.stop()
    }

    override fun isPlaying(): Boolean {
        return behaviourProvider()?.isPlaying() ?: false
    }

    override fun setVolume(volume: Float) = actionInvoker {
        it.setVolume(volume)
    }

    override fun getVolume(): Float {
        return behaviourProvider()?.currentVolume ?: 0.0f
    }

    override fun setAspectRatio(index: Int) = actionInvoker {
        // The index is an ordinal of Player.AspectRatio. Anything outside 0 until values.size,
        // such as -1, is ignored and leaves the player unchanged.
        val values = Player.AspectRatio.values()
        if (index < 0 || index >= values.size) return@actionInvoker
        it.aspectRatio = values[index]
    }

    override fun getAspectRatio(): Int {
        // Returns -1 when no player is available, a value that setAspectRatio would reject.
        return behaviourProvider()?.aspectRatio?.ordinal ?: -1
    }


    override fun release() = actionInvoker {
        it.release()
        // Dropping the mappings after release makes later remove calls find nothing to
        // remove.
        playerStateListeners.clear()
        playerEventListeners.clear()
    }

    /**
     * 在主进程进行回调
     */
    override fun addStateListener(listener: PlayerStateListenerWrapper?) {
        listener?.let {
            actionInvoker {
                // The lookup uses the wrapper's equals and hashCode, so a repeated add of an
                // already registered wrapper is a no-op.
                if (playerStateListeners.containsKey(listener)) return@actionInvoker
                val rawListener = object : PlayerStateListener {

                    // Each player callback maps to a wrapper method as written: state changes go
                    // to onEvent, load state to onState, and video size to onProgress(width,
                    // height).
                    override fun onPlayerStateChanged(state: Int, subState: Int, msg: String?) {
                        callSafely(listener) {
                            it.onEvent(state, subState, msg)
                        }
                    }

                    override fun onLoadStateChanged(loadState: Int) {
                        callSafely(listener) {
                            it.onState(loadState)
                        }
                    }

                    override fun onVideoSizeChanged(width: Int, height: Int) {
                        callSafely(listener) {
                            it.onProgress(width, height)
                        }
                    }

                }

                playerStateListeners[listener] = rawListener
                it.addPlayerStateListener(
                    rawListener
                )
            }
        }
    }

    override fun removeStateListener(listener: PlayerStateListenerWrapper?) {
        listener?.let {
            actionInvoker {
                // Removing a wrapper that was never added does nothing. Otherwise the adapter
                // taken out of the map is the one unregistered from the player.
                if (!playerStateListeners.containsKey(listener)) return@actionInvoker
                playerStateListeners.remove(listener)?.let { local ->
                    it.removePlayerStateListener(local)
                }
            }
        }
    }

    override fun addEventListener(listener: PlayerEventListenerWrapper?) {
        listener?.let {
            actionInvoker {
                if (playerEventListeners.containsKey(listener)) return@actionInvoker
                val rawListener = object : PlayerEventListener {
                    // The event code and data pass through to notifyEvent unchanged.
                    override fun onPlayerEvent(event: Int, data: String?) {
                        callSafely(listener) {
                            it.notifyEvent(event, data)
                        }
                    }
                }

                playerEventListeners[listener] = rawListener
                it.addPlayerEventListener(rawListener)
            }
        }
    }

    override fun removeEventListener(listener: PlayerEventListenerWrapper?) {
        listener?.let {
            actionInvoker {
                if (!playerEventListeners.containsKey(listener)) return@actionInvoker
                playerEventListeners.remove(listener)?.let { local ->
                    it.removePlayerEventListener(local)
                }
            }
        }
    }

}
