/*
 * Collects a player class, a renderer, an optional Activity and a multi-process flag, then builds
 * either a common or an on-demand native player. Both paths go through createPlayer, which makes
 * the PlayerSurface and requires a renderer. It then wraps both and binds the Activity lifecycle
 * if one was set. setPlayerClass and setRenderer must be called before building.
 */
package com.bytedance.gmvideoplayer.core.impl_native.core

import android.app.Activity
import android.content.Context
import com.bytedance.gmvideoplayer.core.common.GlobalConfig
import com.bytedance.gmvideoplayer.core.impl_native.renderer.RenderTarget
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.bytedance.gmvideoplayer.player.base.api.VideoPlayer
import com.bytedance.gmvideoplayer.player.multiprocess.main.LocalCommonPlayer
import com.bytedance.gmvideoplayer.player.multiprocess.main.LocalDemandPlayer

class NativePlayerBuilder(private val context: Context) {

    private var playerClass: Class<out PlayerSurface>? = null
    private var multiProcess = false
    private var renderer: RenderTarget? = null
    private var activity: Activity? = null

    fun setLogEnabled(enabled: Boolean): NativePlayerBuilder {
        // Takes effect immediately on the shared GlobalConfig instance, not on the player this
        // builder later produces.
        GlobalConfig.instance.isDebugEnabled = enabled
        return this
    }

    fun setPlayerClass(player: Class<out PlayerSurface>): NativePlayerBuilder {
        this.playerClass = player
        return this
    }

    fun setMultiProcess(multiProcess: Boolean): NativePlayerBuilder {
        this.multiProcess = multiProcess
        return this
    }

    fun setActivity(activity: Activity): NativePlayerBuilder {
        this.activity = activity
        return this
    }

    fun setRenderer(renderer: RenderTarget): NativePlayerBuilder {
        this.renderer = renderer
        return this
    }

    fun build() : CommonNativePlayer {
        return createPlayer(false) {
            player, target -> CommonNativePlayer(player, target)
        }
    }

    fun buildDemand() : DemandNativePlayer {
        return createPlayer(true) {
            // Checked here so a mismatched behaviour fails with IllegalArgumentException before
            // DemandNativePlayer's cast; with multiProcess, this check sees the
            // LocalDemandPlayer's behaviour rather than that of the given class.
            player, target -> if (player.behaviour is VideoPlayer) {
                DemandNativePlayer(player, target)
            } else {
                throw IllegalArgumentException("Player behaviour must implements IDemandPlayerBehaviour")
            }
        }
    }

    @Suppress("HasPlatformType")
    private fun <T : BaseNativePlayer> createPlayer(isDemand: Boolean, performInit: (PlayerSurface, RenderTarget) -> T) : T {
        val player = playerClass?.run {
            if (multiProcess) {
                if (isDemand) { // 点播
                    LocalDemandPlayer(context, this)
                } else {
                    LocalCommonPlayer(context, this)
                }
            } else {
                // Reflection requires a public constructor taking exactly one Context; otherwise
                // getConstructor throws NoSuchMethodException.
                getConstructor(Context::class.java).newInstance(context)
            }
        }
        // The value is null only when setPlayerClass was never called.
        player ?: throw IllegalArgumentException("player must not be null")
        val renderer = this.renderer
                ?: throw IllegalArgumentException("renderer must not be null")
        val native = performInit(player, renderer)
        activity?.let {
            native.bindActivityLifecycle(it)
        }
        return native
    }
}
