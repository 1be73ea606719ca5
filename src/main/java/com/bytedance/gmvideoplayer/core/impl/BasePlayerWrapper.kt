/*
 * Joins a player and a video renderer into one object and drives their setup and teardown. init
 * starts the renderer, and only in its completion callback gives the renderer's surface to the
 * player, registers the size listener and calls the caller's callback. bindActivityLifecycle
 * attaches a tagged LifecycleFragment whose two callbacks pause and later resume playback. release
 * detaches that fragment, then releases the player before the renderer.
 */
package com.bytedance.gmvideoplayer.core.impl

import android.app.Activity
import android.content.Context
import com.bytedance.gmvideoplayer.core.common.LifecycleFragment
import com.bytedance.gmvideoplayer.core.common.PlayerLog
import com.bytedance.gmvideoplayer.core.common.monitor.MonitorReporter
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.bytedance.gmvideoplayer.render.base.VideoRenderer
import org.json.JSONException

/**
 * 封装Renderer和Player的交互流程
 */
abstract class BasePlayerWrapper(private val player: PlayerSurface, private val renderer: VideoRenderer<*>) : PlayerWrapper {

  companion object {
    private const val TAG = "BasePlayerWrapper"
  }

  init {
    PlayerLog.debug(TAG, "Player: ${player::class.java}")
    PlayerLog.debug(TAG, "Renderer: ${renderer::class.java}")
  }

  /**
   * Only video size changes are acted on, and they are forwarded to the renderer; state and load
   * changes are ignored.
   */
  private val stateListener = object : PlayerStateListener {
    override fun onVideoSizeChanged(width: Int, height: Int) {
      renderer.onVideoSizeChanged(width, height)
    }

    override fun onPlayerStateChanged(state: Int, subState: Int, msg: String?) {
    }

    override fun onLoadStateChanged(loadState: Int) {
    }
  }

  @Throws(JSONException::class)
  override fun init(
      context: Context,
      width: Int,
      height: Int,
      horizontalFlip: Boolean,
      verticalFlip: Boolean,
      syncRendering: Boolean,
      callback: () -> Unit
  ) {
    MonitorReporter.init(context)
    // The renderer's surface is requested only after the renderer finishes initializing, so
    // setSurface and listener registration must stay inside this callback.
    renderer.init(context, width, height, horizontalFlip, verticalFlip, syncRendering) {
      player.setSurface(renderer.getSurface())
      player.behaviour.addPlayerStateListener(stateListener)
      callback()
    }
  }

  override fun drawFrame() {
    renderer.drawFrame()
  }

  /**
   * The renderer's texture value is widened through Number, so an Int handle of 7 comes back as
   * 7L; a value that is not a Number throws ClassCastException.
   */
  override fun getTexture(): Long = (renderer.getTexture() as Number).toLong()

  override fun getPlayer(): PlayerSurface = player

  /**
   * A failed fragment commit is only logged, so the listener removal and the player and renderer
   * release below still run.
   */
  override fun release() {
    activity?.let {
      (it.fragmentManager.findFragmentByTag(fragmentTag) as? LifecycleFragment)?.let { fragment ->
        try {
          it.fragmentManager.beginTransaction()
              .remove(fragment)
              .commitAllowingStateLoss()
          fragment.markRemoved()
        } catch (e: Exception) {
          PlayerLog.warn(TAG, "Failed to commitAllowingStateLoss when release")
        }
      }
    }
    activity = null
    player.behaviour.removePlayerStateListener(stateListener)
    player.release()
    renderer.release()
  }

  private var activity: Activity? = null
  // Names this wrapper's lifecycle fragment, so each wrapper in an activity has its own.
  private val fragmentTag = TAG + "@" + System.identityHashCode(this)
  /**
   * Set only when the first lifecycle callback paused a playing player, so the second callback
   * resumes just that pause; a video the user had already paused stays paused.
   */
  private var pausedByLifecycle = false

  fun bindActivityLifecycle(activity: Activity) {
    this.activity = activity
    val fragment = activity.fragmentManager.findFragmentByTag(fragmentTag) as? LifecycleFragment
    if (fragment == null || fragment.isRemoved) {
      val lifecycleFragment = LifecycleFragment().apply {
        setListener({
          if (player.behaviour.isPlaying) {
            pausedByLifecycle = true
            player.behaviour.pause()
          }
        }, {
          if (pausedByLifecycle) {
            pausedByLifecycle = false
            player.behaviour.play()
          }
        })
      }
      try {
        activity.fragmentManager.beginTransaction()
            .add(lifecycleFragment, fragmentTag)
            .commitAllowingStateLoss()
      } catch (e: Exception) {
        PlayerLog.errorWithThrowable(TAG, "Failed to commitAllowingStateLoss when bindActivityLifecycle", e)
      }
    }
  }
}
