/*
 * Connects a native live-stream player handle to a common player wrapper that uses the LivePlayer
 * surface class, which is loaded by name. Init works out a texture size from the Unity display
 * size and stores it in textureWidth and textureHeight. It then sets up the wrapper with that size
 * and sets the stream URL, and the remaining methods pass straight to the wrapper. Init
 * completion, state changes and player events are sent to native code, each only when the native
 * handle is nonzero.
 */
package com.bytedance.gmvideoplayer.core.bridge

import android.content.Context
import android.graphics.Point
import com.bytedance.gmvideoplayer.core.common.PlayerLog
import com.bytedance.gmvideoplayer.core.common.SettingsManager
import com.bytedance.gmvideoplayer.core.impl.CommonPlayerWrapper
import com.bytedance.gmvideoplayer.core.impl.PlayerBuilder
import com.bytedance.gmvideoplayer.player.base.api.PlayerEventListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.unity3d.player.UnityPlayer

class NativeLivePlayer(private val nativePlayer: Long, vkContext: Long, graphicsApi: Int, renderMode: Int, isMultiProcess: Boolean) : PlayerEventListener, PlayerStateListener {

    /**
     * Draw synchronization is read from SettingsManager.enableDrawSync, whereas the demand player
     * always passes false.
     */
    private val player: CommonPlayerWrapper = PlayerBuilder(UnityPlayer.currentActivity as Context)
            .setPlayerClass(getPlayerClass())
            .setSharedContext(vkContext)
            .setUseLocalPlayer(isMultiProcess)
            .setGraphicsApi(graphicsApi)
            .setSyncRendering(SettingsManager.enableDrawSync)
            .setRenderMode(renderMode)
            .setActivity(UnityPlayer.currentActivity)
            .buildCommonWrapper()

    var textureWidth: Int = 0
        private set
    var textureHeight: Int = 0
        private set

    init {
        player.addPlayerStateListener(this)
        player.addPlayerEventListener(this)
    }

    @Suppress("UNCHECKED_CAST")
    private fun getPlayerClass(): Class<out PlayerSurface> {
        // A missing LivePlayer class is logged and rethrown, so building this object fails.
        try {
            return Class.forName("com.bytedance.gmvideoplayer.player.liveplayer.LivePlayer") as Class<out PlayerSurface>
        } catch (throwable: Throwable) {
            PlayerLog.errorWithThrowable(TAG, "Can't found LivePlayer Impl", throwable)
            throw throwable
        }
    }

    fun init(url: String, unityWidth: Float, unityHeight: Float, horizontalFlip: Boolean, verticalFlip: Boolean, isLinearColorSpace: Boolean) {
        // The computed size is stored before the wrapper init below, so the wrapper and callers of
        // the getters see the same dimensions.
        calculateTextureSize(unityWidth, unityHeight).also {
            textureWidth = it.x
            textureHeight = it.y
        }

        player.init(UnityPlayer.currentActivity, textureWidth, textureHeight, horizontalFlip, verticalFlip, isLinearColorSpace) {
            if (nativePlayer != 0L) {
                nativeInitCallback(nativePlayer)
            }
        }

        player.setUrl(url)
    }

    // Fits the Unity aspect ratio while covering at least 1280x720, with even dimensions.
    private fun calculateTextureSize(unityWidth: Float, unityHeight: Float): Point {
        // A zero or negative Unity size falls back to 1280x720.
        if (unityWidth <= 0f || unityHeight <= 0f) {
            return Point(TEXTURE_MIN_WIDTH, TEXTURE_MIN_HEIGHT)
        }

        val unityRatio = unityWidth * 1f / unityHeight
        var width = TEXTURE_MIN_WIDTH
        var height = TEXTURE_MIN_HEIGHT
        // Wider than 16:9 keeps height 720 and widens: 2560x1080 has a ratio of about 2.37, giving
        // width 1706, which is already even. Otherwise width stays 1280 and height grows:
        // 1080x1920 gives 2275, rounded down to 2274.
        if (unityRatio > TEXTURE_MIN_WIDTH * 1f / TEXTURE_MIN_HEIGHT) {
            width = (TEXTURE_MIN_HEIGHT * unityRatio).toInt()
            if (width % 2 != 0) {
                width -= 1
            }
        } else {
            height = ((unityHeight * 1f / unityWidth) * TEXTURE_MIN_WIDTH).toInt()
            if (height % 2 != 0) {
                height -= 1
            }
        }

        if (width < 2 || height < 2) {
            return Point(TEXTURE_MIN_WIDTH, TEXTURE_MIN_HEIGHT)
        }

        return Point(width, height)
    }

    fun drawFrame() = player.drawFrame()

    fun getTexture(): Long = player.getTexture()

    fun play() = player.play()

    fun pause() = player.pause()

    fun stop() = player.stop()

    fun release() = player.release()

    fun setVolume(volume: Float) = player.setVolume(volume)

    override fun onLoadStateChanged(loadState: Int) {
    }

    /**
     * The zero check lets a player built with a null handle run without any native callbacks.
     */
    override fun onPlayerStateChanged(state: Int, subState: Int, msg: String?) {
        if (nativePlayer != 0L) {
            nativePlayerStateChanged(nativePlayer, state, subState, msg)
        }
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
    }

    /**
     * Each event code and its optional string payload are passed through to native code unchanged.
     */
    override fun onPlayerEvent(what: Int, data: String?) {
        if (nativePlayer != 0L) {
            nativePlayerEventChanged(nativePlayer, what, data)
        }
    }

    private external fun nativeInitCallback(player: Long)

    private external fun nativePlayerStateChanged(player: Long, state: Int, subState: Int, msg: String?)

    private external fun nativePlayerEventChanged(player: Long, event: Int, data: String?)

    companion object {
        private const val TAG = "NativeLivePlayer"

        // These set the minimum texture size and, through their ratio, the 16:9 threshold used in
        // calculateTextureSize.
        private const val TEXTURE_MIN_WIDTH = 1280
        private const val TEXTURE_MIN_HEIGHT = 720
    }
}
