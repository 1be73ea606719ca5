/*
 * Wraps a PlayerSurface whose behaviour is a VideoPlayer and exposes the full VideoPlayer API.
 * Beyond the common controls, that API adds seeking, duration and current time, looping, speed and
 * data sources. Each call is forwarded unchanged to that behaviour, while surface binding, the
 * view, lifecycle pausing and release come from BaseNativePlayer. NativePlayerBuilder.buildDemand
 * checks the behaviour type before constructing this class.
 */
package com.bytedance.gmvideoplayer.core.impl_native.core

import com.bytedance.gmvideoplayer.core.impl_native.renderer.RenderTarget
import com.bytedance.gmvideoplayer.player.base.api.DataSource
import com.bytedance.gmvideoplayer.player.base.api.PlaybackOptions
import com.bytedance.gmvideoplayer.player.base.api.Player
import com.bytedance.gmvideoplayer.player.base.api.PlayerEventListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.bytedance.gmvideoplayer.player.base.api.VideoPlayer

class DemandNativePlayer(player: PlayerSurface, renderer: RenderTarget) : BaseNativePlayer(player, renderer), VideoPlayer {

    /**
     * The cast throws ClassCastException during construction if the behaviour is not a
     * VideoPlayer; buildDemand checks first and throws IllegalArgumentException instead.
     */
    private val delegate = player.behaviour as VideoPlayer

    override fun release() {
        super.release()
    }

    override fun addPlayerEventListener(listener: PlayerEventListener) {
        delegate.addPlayerEventListener(listener)
    }

    override fun addPlayerStateListener(listener: PlayerStateListener) {
        delegate.addPlayerStateListener(listener)
    }

    override fun forceDraw() {
        delegate.forceDraw()
    }

    override fun getAspectRatio(): Player.AspectRatio {
        return delegate.aspectRatio
    }

    override fun setAspectRatio(mode: Player.AspectRatio) {
        delegate.aspectRatio = mode
    }

    override fun getCurrentVolume(): Float {
        return delegate.currentVolume
    }

    override fun getDuration(): Double {
        return delegate.duration
    }

    override fun getTime(): Double {
        return delegate.time
    }

    override fun isPlaying(): Boolean {
        return delegate.isPlaying
    }

    override fun pause() {
        delegate.pause()
    }

    override fun play() {
        delegate.play()
    }

    override fun removePlayerEventListener(listener: PlayerEventListener) {
        delegate.removePlayerEventListener(listener)
    }

    override fun removePlayerStateListener(listener: PlayerStateListener) {
        delegate.removePlayerStateListener(listener)
    }

    override fun seekTo(seconds: Double) {
        // The value is in seconds and is forwarded without clamping to the range reported by
        // getDuration.
        delegate.seekTo(seconds)
    }

    override fun setData(source: DataSource) {
        // Forwarded as is; whether it replaces a url set through setUrl is up to the delegate.
        delegate.setData(source)
    }

    override fun setLoop(loop: Boolean) {
        delegate.setLoop(loop)
    }

    /**
     * Forwarded without validation, so zero or negative speeds are left to the delegate.
     */
    override fun setSpeed(speed: Double) {
        delegate.setSpeed(speed)
    }

    override fun setUrl(url: String?) {
        delegate.setUrl(url)
    }

    override fun setUrlWithOptions(url: String?, playOptions: PlaybackOptions) {
        delegate.setUrlWithOptions(url, playOptions)
    }

    override fun setVolume(volume: Float) {
        delegate.setVolume(volume)
    }

    override fun stop() {
        delegate.stop()
    }

}
