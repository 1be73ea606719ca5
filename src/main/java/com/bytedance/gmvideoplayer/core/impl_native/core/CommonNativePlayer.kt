/*
 * Exposes the Player API on top of BaseNativePlayer by forwarding each Player call unchanged to
 * the surface's behaviour object. Surface binding, the view, lifecycle pausing and release stay in
 * the base class. No method adds logic of its own, so aspect ratio, volume and listener state all
 * live in the delegate.
 */
package com.bytedance.gmvideoplayer.core.impl_native.core

import com.bytedance.gmvideoplayer.core.impl_native.renderer.RenderTarget
import com.bytedance.gmvideoplayer.player.base.api.PlaybackOptions
import com.bytedance.gmvideoplayer.player.base.api.Player
import com.bytedance.gmvideoplayer.player.base.api.PlayerEventListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface

class CommonNativePlayer(player: PlayerSurface, renderer: RenderTarget) : BaseNativePlayer(player, renderer), Player {

    /**
     * Read once at construction; if the surface later returns a different behaviour object, this
     * class keeps using the first one.
     */
    private val delegate: Player = player.behaviour

    override fun release() {
        // Only the base cleanup runs; nothing here touches the delegate directly.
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

    override fun setUrl(url: String?) {
        // A null url is passed straight through; how it is handled is left to the delegate.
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
