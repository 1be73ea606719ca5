package com.bytedance.gmvideoplayer.core.impl_native.core

import android.content.Context
import android.view.View
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface

/**
 * Pairs a player with the view it renders into. release frees both.
 */
interface NativePlayer {
    fun attach(context: Context)
    fun release()
    val player: PlayerSurface
    val view: View
}
