/*
 * Exposes a built player as a plain Player by forwarding every control call, listener registration
 * and property access to the player's behaviour, while the inherited code handles the surface,
 * rendering and lifecycle binding. release adds nothing to the base teardown.
 */
package com.bytedance.gmvideoplayer.core.impl

import com.bytedance.gmvideoplayer.player.base.api.Player
import com.bytedance.gmvideoplayer.player.base.api.PlaybackOptions
import com.bytedance.gmvideoplayer.player.base.api.PlayerEventListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.bytedance.gmvideoplayer.render.base.VideoRenderer

/**
 * 代理player的behaviour
 */

class CommonPlayerWrapper(player: PlayerSurface, render: VideoRenderer<*>) :
    BasePlayerWrapper(player, render), Player {

  /**
   * Read once at construction, and all forwarding methods below use this reference, so listeners
   * added here go to the same behaviour the base class registers its size listener on.
   */
  private val behaviour = player.behaviour

  override fun release() {
    super.release()
  }

  override fun addPlayerEventListener(listener: PlayerEventListener) {
    behaviour.addPlayerEventListener(listener)
  }

  override fun addPlayerStateListener(listener: PlayerStateListener) {
    behaviour.addPlayerStateListener(listener)
  }

  override fun forceDraw() {
    behaviour.forceDraw()
  }

  override fun getAspectRatio(): Player.AspectRatio {
    return behaviour.aspectRatio
  }

  override fun getCurrentVolume(): Float {
    return behaviour.currentVolume
  }

  override fun isPlaying(): Boolean {
    return behaviour.isPlaying
  }

  override fun pause() {
    behaviour.pause()
  }

  override fun play() {
    behaviour.play()
  }

  override fun removePlayerEventListener(listener: PlayerEventListener) {
    behaviour.removePlayerEventListener(listener)
  }

  override fun removePlayerStateListener(listener: PlayerStateListener) {
    behaviour.removePlayerStateListener(listener)
  }

  override fun setAspectRatio(mode: Player.AspectRatio) {
    // The wrapper keeps no copy of the aspect ratio, so getAspectRatio reads it back from the
    // behaviour.
    behaviour.aspectRatio = mode
  }

  override fun setUrl(url: String?) {
    behaviour.setUrl(url)
  }

  override fun setUrlWithOptions(url: String?, playOptions: PlaybackOptions) {
    behaviour.setUrlWithOptions(url, playOptions)
  }

  override fun setVolume(vol: Float) {
    behaviour.setVolume(vol)
  }

  override fun stop() {
    behaviour.stop()
  }
}
