/*
 * Connects a native player handle to an on-demand player wrapper built on the current Unity
 * activity, so native code can drive playback and hear back from it. The constructor builds the
 * wrapper and registers itself for state changes. One of the init overloads then sets the render
 * size and flips and supplies either a URL or an in-memory native buffer as the source. Frame,
 * texture and playback calls pass straight to the wrapper, while init completion and state changes
 * are sent to native code with the stored handle.
 */
package com.bytedance.gmvideoplayer.core.bridge

import android.content.Context
import android.util.Log
import com.bytedance.gmvideoplayer.core.impl.DemandPlayerWrapper
import com.bytedance.gmvideoplayer.core.impl.PlayerBuilder
import com.bytedance.gmvideoplayer.player.base.api.Player
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.bytedance.gmvideoplayer.player.base.api.PlaybackOptions
import com.bytedance.gmvideoplayer.player.base.utils.EmulatorCheckerManager
import com.bytedance.gmvideoplayer.player.base.utils.OffsetDataSource
import com.unity3d.player.UnityPlayer

class NativeDemandPlayer(private val nativePlayer: Long, context: Long, playerClass: String, graphicsApi: Int, renderMode: Int, isMultiProcess: Boolean) : PlayerStateListener {

    /**
     * The player class name comes from native code and is cast unchecked to a PlayerSurface
     * subclass, and Class.forName throws if no such class exists; rendering here is never
     * synchronous.
     */
    @Suppress("UNCHECKED_CAST")
    private val player: DemandPlayerWrapper =
            PlayerBuilder(UnityPlayer.currentActivity as Context)
                    .setPlayerClass(Class.forName(playerClass) as Class<out PlayerSurface>)
                    .setSharedContext(context)
                    .setUseLocalPlayer(isMultiProcess)
                    .setGraphicsApi(graphicsApi)
                    .setSyncRendering(false)
                    .setRenderMode(renderMode)
                    .setActivity(UnityPlayer.currentActivity)
                    .buildDemandWrapper()

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the wrapper
     * already exists when this listener is added.
     */
    init {
        player.addPlayerStateListener(this)
    }

    /**
     * The lambda given to the wrapper's init reports completion to native code; the URL is set
     * afterwards, with dataOffset passed in its options.
     */
    fun init(url: String, width: Int, height: Int, horizontalFlip: Boolean, verticalFlip: Boolean, isLinearColorSpace: Boolean, dataOffset: Long) {
        player.init(UnityPlayer.currentActivity, width, height, horizontalFlip, verticalFlip, isLinearColorSpace) {
            nativeInitCallback(nativePlayer)
        }
        player.setUrlWithOptions(url, PlaybackOptions(dataOffset))
    }

    fun init(dataPtr: Long, length: Int, width: Int, height: Int, horizontalFlip: Boolean, verticalFlip: Boolean, isLinearColorSpace: Boolean, dataOffset: Long) {
        player.init(UnityPlayer.currentActivity, width, height, horizontalFlip, verticalFlip, isLinearColorSpace) {
            nativeInitCallback(nativePlayer)
        }

        // A dataOffset of zero or less reads the buffer from its start; a positive offset wraps
        // the source in OffsetDataSource.
        if (dataOffset <= 0) {
            player.setData(NativeDataSource(dataPtr, length))
        } else {
            player.setData(OffsetDataSource(NativeDataSource(dataPtr, length), dataOffset))
        }
    }

    fun drawFrame() = player.drawFrame()

    fun getTexture(): Long = player.getTexture()

    fun play() = player.play()

    fun pause() = player.pause()

    fun stop() = player.stop()

    fun release() = player.release()

    fun setLoop(loop: Boolean) = player.setLoop(loop)

    fun seekTo(seconds: Double) = player.seekTo(seconds)

    fun setSpeed(speed: Float) = player.setSpeed(speed.toDouble())

    fun getDuration(): Double = player.getDuration()

    fun getTime(): Double = player.getTime()

    fun getCurrentVolume(): Float = player.getCurrentVolume()

    fun setVolume(volume: Float) = player.setVolume(volume)

    /**
     * The native enum index is matched to Player.AspectRatio by declaration order; an index
     * outside that range is logged and ignored.
     */
    fun setAspectRatio(enumIndex: Int) {
        val validRatios = Player.AspectRatio.values()
        if (enumIndex in validRatios.indices) {
            player.setAspectRatio(validRatios[enumIndex])
        } else {
            Log.e(TAG, "setAspectRatio fail, invalid index $enumIndex")
        }
    }

    fun setIsEmulator(isEmulator: Boolean) = EmulatorCheckerManager.instance.setIsEmulator(isEmulator)

    override fun onLoadStateChanged(loadState: Int) {
    }

    /**
     * Only state changes reach native code; the load-state and video-size callbacks do nothing.
     */
    override fun onPlayerStateChanged(state: Int, subState: Int, msg: String?) {
        nativePlayerStateChanged(nativePlayer, state, subState, msg)
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
    }

    private external fun nativeInitCallback(player: Long)

    private external fun nativePlayerStateChanged(player: Long, state: Int, subState: Int, msg: String?)

    companion object {
        private const val TAG = "NativeDemandPlayer"
    }
}
