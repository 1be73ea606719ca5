package com.bytedance.gmvideoplayer.player.base.api

import android.view.Surface

interface PlayerSurface {
    /**
     * Exposes the Player behind this surface for playback control.
     */
    fun getBehaviour(): Player
    fun setSurface(surface: Surface)
    fun release()
}
