/*
 * Ties a PlayerSurface to a RenderTarget and, optionally, to an Activity's lifecycle. attach sets
 * up monitoring and the renderer's view, and registers a callback that hands each changed surface
 * to the player and clears it on destroy. bindActivityLifecycle adds a headless LifecycleFragment
 * under a per-instance tag, whose first listener pauses playback and whose second resumes only
 * what the first paused. release removes that fragment, then releases the player and the renderer.
 */
package com.bytedance.gmvideoplayer.core.impl_native.core

import android.app.Activity
import android.content.Context
import android.view.SurfaceHolder
import android.view.View
import com.bytedance.gmvideoplayer.core.common.LifecycleFragment
import com.bytedance.gmvideoplayer.core.common.PlayerLog
import com.bytedance.gmvideoplayer.core.common.monitor.MonitorReporter
import com.bytedance.gmvideoplayer.core.impl_native.renderer.RenderTarget
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface

abstract class BaseNativePlayer(
        private val player: PlayerSurface,
        private val renderer: RenderTarget
) : NativePlayer {

    override fun getPlayer(): PlayerSurface = player

    private var activity: Activity? = null
    private var pausedByLifecycle = false
    /**
     * The identity hash gives each player instance its own tag, so two players bound to one
     * Activity never find each other's fragment.
     */
    private val fragmentTag = TAG + "@" + System.identityHashCode(this)

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // Runs on every size or format change, so the player may receive the same surface more
            // than once.
            player.setSurface(holder.surface)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // The player is detached as soon as the surface is destroyed; a later surfaceChanged
            // supplies the next one.
            player.setSurface(null)
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
        }
    }

    init {
        PlayerLog.debug(TAG, "Player: " + player.javaClass)
        PlayerLog.debug(TAG, "Renderer: " + renderer.javaClass)
    }

    override fun attach(context: Context) {
        MonitorReporter.init(context)
        renderer.initView(context)
        renderer.addCallback(surfaceCallback)
    }

    override fun release() {
        activity?.let { act ->
            val fragment = act.fragmentManager.findFragmentByTag(fragmentTag)
            (fragment as? LifecycleFragment)?.let { f ->
                try {
                    // Any exception from the transaction is only logged, so release still frees
                    // the player and the renderer.
                    act.fragmentManager.beginTransaction().remove(f).commitAllowingStateLoss()
                    f.markRemoved()
                } catch (e: Exception) {
                    PlayerLog.warn(TAG, "Failed to commitAllowingStateLoss when release")
                }
            }
        }
        activity = null
        player.release()
        renderer.release()
    }

    override fun getView(): View = renderer.view

    @Suppress("HasPlatformType")
    fun bindActivityLifecycle(activity: Activity) {
        this.activity = activity
        val fragment = activity.fragmentManager.findFragmentByTag(fragmentTag)
        // Adds at most one live fragment per player under fragmentTag.
        if (fragment is LifecycleFragment && !fragment.isRemoved) {
            // do nothing
        } else {
            val lifecycleFragment = LifecycleFragment()
            lifecycleFragment.setListener({
                if (player.behaviour.isPlaying) {
                    // The flag marks this pause as lifecycle-driven, so the second listener
                    // resumes only playback it stopped itself, not playback paused elsewhere.
                    pausedByLifecycle = true
                    player.behaviour.pause()
                }
            }) {
                if (pausedByLifecycle) {
                    pausedByLifecycle = false
                    player.behaviour.play()
                }
            }
            try {
                activity.fragmentManager.beginTransaction().add(lifecycleFragment, fragmentTag).commitAllowingStateLoss()
            } catch (e: Exception) {
                PlayerLog.errorWithThrowable(TAG, "Failed to commitAllowingStateLoss when bindActivityLifecycle", e)
            }
        }
    }

    companion object {
        private const val TAG = "BaseNativePlayer"
    }

}
