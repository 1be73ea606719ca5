/*
 * Receives player commands over Binder (it extends a generated Stub) and forwards them to a
 * VideoPlayer. Commands are passed to behaviourAction as lambdas that take the player, while
 * getters read behaviourHolder directly and fall back to fixed defaults when it yields null.
 * Remote data sources and listeners are wrapped in local DataSource and PlayerStateListener
 * objects, and those objects call back over Binder through BinderCallHelper. The listeners map
 * pairs each remote listener with its local proxy, so removal can find the object that was
 * actually registered on the player.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.sub

import com.bytedance.gmvideoplayer.player.base.api.DataSource
import com.bytedance.gmvideoplayer.player.base.api.Player
import com.bytedance.gmvideoplayer.player.base.api.PlaybackOptions
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.api.VideoPlayer
import com.bytedance.gmvideoplayer.player.multiprocess.IDemandPlayerBehaviourWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.InterprocessDataSource
import com.bytedance.gmvideoplayer.player.multiprocess.PlayerStateListenerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.utils.BinderCallHelper

class RemotePlayerProxy2(
    private val behaviourAction: ((VideoPlayer) -> Unit) -> Unit,
    private val behaviourHolder: () -> VideoPlayer?
) : IDemandPlayerBehaviourWrapper.Stub() {
    // Remote listeners mapped to the local proxies registered on the player
    private val listeners = HashMap<PlayerStateListenerWrapper, PlayerStateListener>()

    override fun setSource(url: String?) {
        behaviourAction { it.setUrl(url) }
    }

    override fun setSourceWithConfig(url: String?, config: PlaybackOptions?) {
        behaviourAction {
            // A null config falls back to the plain setUrl call instead of passing null options
            // on.
            if (config == null) {
                it.setUrl(url)
            } else {
                it.setUrlWithOptions(url, config)
            }
        }
    }

    override fun setEventListener(dataSource: InterprocessDataSource?) {
        // A null data source returns before anything is set on the player.
        if (dataSource == null) return
        behaviourAction { behaviour ->
            behaviour.setData(object : DataSource {
                override fun close() {
                    BinderCallHelper.callSafely(dataSource) { it.close() }
                }

                override fun read(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                    // Non-positive sizes return 0 without crossing the process boundary.
                    if (size <= 0) return 0
                    val result = BinderCallHelper.callOrDefault(dataSource, null) {
                        it.readBlock(position, offset, size)
                    }
                    // Copies result.size bytes from the start of the returned block into buffer at
                    // offset; a null result copies nothing and reports 0. For example, offset 16
                    // with 1000 bytes returned fills buffer[16..1015] and returns 1000.
                    result?.data?.copyInto(buffer, offset, 0, result.size)
                    return result?.size ?: 0
                }

                override fun size(): Long {
                    return BinderCallHelper.callOrDefault(dataSource, 0L) { it.size }
                }
            })
        }
    }

    override fun start() {
        behaviourAction { it.play() }
    }

    override fun pause() {
        behaviourAction { it.pause() }
    }

    override fun stop() {
        behaviourAction { it.stop() }
    }

    override fun release() {
        behaviourAction {
            it.release()
            // Mappings are dropped so a later setProgressListener with the same wrapper registers
            // a fresh proxy instead of being skipped as a duplicate.
            listeners.clear()
        }
    }

    override fun setLooping(isLooping: Boolean) {
        behaviourAction { it.setLoop(isLooping) }
    }

    override fun setSpeed(speed: Double) {
        // The value goes to the player's seekTo; setRate below is the method that calls setSpeed.
        behaviourAction { it.seekTo(speed) }
    }

    override fun setRate(rate: Double) {
        behaviourAction { it.setSpeed(rate) }
    }

    override fun setVolume(volume: Float) {
        behaviourAction { it.setVolume(volume) }
    }

    override fun isPlaying(): Boolean {
        return behaviourHolder()?.isPlaying ?: false
    }

    override fun getVolume(): Float {
        return behaviourHolder()?.currentVolume ?: 0f
    }

    override fun seekTo(aspectRatio: Int) {
        behaviourAction {
            val ratios = Player.AspectRatio.values()
            // Out-of-range indices are ignored: with N enum values only 0 to N-1 apply, so -1 or N
            // leaves the ratio unchanged.
            if (aspectRatio < 0 || aspectRatio >= ratios.size) return@behaviourAction
            it.setAspectRatio(ratios[aspectRatio])
        }
    }

    override fun getCurrentPosition(): Int {
        // Returns the aspect ratio's ordinal, the same index seekTo accepts, or -1 when no player
        // is held.
        return behaviourHolder()?.aspectRatio?.ordinal ?: -1
    }

    override fun getDuration(): Double {
        return behaviourHolder()?.duration ?: 0.0
    }

    override fun getBufferedPosition(): Double {
        return behaviourHolder()?.time ?: 0.0
    }

    override fun setProgressListener(listener: PlayerStateListenerWrapper?) {
        if (listener == null) return
        behaviourAction { player ->
            if (listeners.containsKey(listener)) return@behaviourAction
            val proxy = object : PlayerStateListener {
                override fun onPlayerStateChanged(state: Int, subState: Int, msg: String?) {
                    // State changes go to onEvent, load-state changes to onState, and size changes
                    // to onProgress with width and height.
                    BinderCallHelper.callSafely(listener) { it.onEvent(state, subState, msg) }
                }

                override fun onLoadStateChanged(loadState: Int) {
                    BinderCallHelper.callSafely(listener) { it.onState(loadState) }
                }

                override fun onVideoSizeChanged(width: Int, height: Int) {
                    BinderCallHelper.callSafely(listener) { it.onProgress(width, height) }
                }
            }
            listeners[listener] = proxy
            player.addPlayerStateListener(proxy)
        }
    }

    override fun removeProgressListener(listener: PlayerStateListenerWrapper?) {
        if (listener == null) return
        behaviourAction { player ->
            if (!listeners.containsKey(listener)) return@behaviourAction
            // The stored proxy, not the wrapper, is removed, because that is the object
            // addPlayerStateListener received.
            listeners.remove(listener)?.let {
                player.removePlayerStateListener(it)
            }
        }
    }
}
