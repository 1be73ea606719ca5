/*
 * Collects player and rendering options through chained setters, each returning the builder, and
 * turns them into a wrapper in one build call. create instantiates the player, rejects unsupported
 * graphics API and render mode pairs, picks a renderer unless one was supplied, and hands both to
 * the wrapper factory. It then binds the activity and installs the emulator checker if they were
 * set. setPlayerClass is the only setter that create requires.
 */
package com.bytedance.gmvideoplayer.core.impl

import android.app.Activity
import android.content.Context
import android.os.Build
import com.bytedance.gmvideoplayer.core.common.GlobalConfig
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.bytedance.gmvideoplayer.player.base.api.VideoPlayer
import com.bytedance.gmvideoplayer.player.base.utils.EmulatorChecker
import com.bytedance.gmvideoplayer.player.base.utils.EmulatorCheckerManager
import com.bytedance.gmvideoplayer.player.multiprocess.main.LocalCommonPlayer
import com.bytedance.gmvideoplayer.player.multiprocess.main.LocalDemandPlayer
import com.bytedance.gmvideoplayer.render.base.VideoRenderer
import com.bytedance.gmvideoplayer.render.opengl.GLSharedTextureRenderer
import com.bytedance.gmvideoplayer.render.vulkan.VKDirectRenderer
import com.bytedance.gmvideoplayer.render.vulkan.VKSharedTextureRenderer

/**
 * 根据构造参数拼装播放器和渲染器
 *  - 播放器类型
 *  - 是否多进程
 *  - 渲染接口类型
 *  - 渲染类型
 *  - 内部指定VideoPlayer，或者普通Player进行初始化
 *  - 指定Renderer的实现类
 */

class PlayerBuilder(private val context: Context) {

  companion object {
    /**
     * 渲染接口类型
     */
    const val GRAPHICS_API_OPENGL = 0
    const val GRAPHICS_API_VULKAN = 1

    /**
     * 渲染类型
     */
    const val RENDER_MODE_AUTO = 0
    const val RENDER_MODE_READ_DRAW = 1
    const val RENDER_MODE_SHARED_TEXTURE = 2
  }

  private var playerClass: Class<out PlayerSurface>? = null
  private var useLocalPlayer = false
  private var activity: Activity? = null
  /**
   * Zero means no shared context; a nonzero handle is passed only to a VKDirectRenderer built in
   * create.
   */
  private var sharedContextHandle = 0L
  private var graphicsApi = GRAPHICS_API_OPENGL
  private var renderMode = RENDER_MODE_AUTO
  private var syncRendering = true
  private var renderer: VideoRenderer<*>? = null
  private var checker: EmulatorChecker? = null

  /**
   * Writes a global flag, so it affects every player and not just the ones this builder makes.
   */
  fun setDebugEnabled(enabled: Boolean) = apply {
    GlobalConfig.instance.isDebugEnabled = enabled
  }

  fun setPlayerClass(playerClass: Class<out PlayerSurface>) = apply {
    this.playerClass = playerClass
  }

  fun setUseLocalPlayer(useLocalPlayer: Boolean) = apply {
    this.useLocalPlayer = useLocalPlayer
  }

  fun setActivity(activity: Activity) = apply {
    this.activity = activity
  }

  /**
   * 设置VKDirectRenderer使用的共享上下文
   */
  fun setSharedContext(sharedContext: Long) = apply {
    this.sharedContextHandle = sharedContext
  }

  fun setGraphicsApi(api: Int) = apply {
    if (api != GRAPHICS_API_OPENGL && api != GRAPHICS_API_VULKAN) {
      throw IllegalArgumentException("Only support GRAPHICS_API_OPENGL or GRAPHICS_API_VULKAN")
    }
    graphicsApi = api
  }

  fun setRenderMode(mode: Int) = apply {
    if (mode != RENDER_MODE_AUTO && mode != RENDER_MODE_READ_DRAW && mode != RENDER_MODE_SHARED_TEXTURE) {
      throw IllegalArgumentException("Only support RENDER_MODE_AUTO or RENDER_MODE_READ_DRAW or RENDER_MODE_SHARED_TEXTURE")
    }
    renderMode = mode
  }

  fun setSyncRendering(syncRendering: Boolean) = apply {
    this.syncRendering = syncRendering
  }

  fun setRenderer(renderer: VideoRenderer<*>) = apply {
    this.renderer = renderer
  }

  /**
   * 设置模拟器检测函数
   */
  fun setChecker(checker: EmulatorChecker) = apply {
    this.checker = checker
  }

  fun buildCommonWrapper() = create(demand = false) { player, renderer ->
    CommonPlayerWrapper(player, renderer)
  }

  /**
   * The player is built before its behaviour type is checked, so a behaviour that is not a
   * VideoPlayer is rejected only after construction.
   */
  fun buildDemandWrapper() = create(demand = true) { player, renderer ->
    if (player.behaviour is VideoPlayer) {
      DemandPlayerWrapper(player, renderer)
    } else {
      throw IllegalArgumentException("Player behaviour must implements IDemandPlayerBehaviour")
    }
  }

  private fun <P> create(
      demand: Boolean,
      factory: (PlayerSurface, VideoRenderer<*>) -> P
  ): P where P : BasePlayerWrapper {
    val playerClass = this.playerClass ?: throw IllegalArgumentException("player must not be null")
    val player: PlayerSurface = if (!useLocalPlayer) {
      // Without a local player the class must have a public constructor taking a single Context;
      // getConstructor throws NoSuchMethodException otherwise.
      playerClass.getConstructor(Context::class.java).newInstance(context)
    } else if (demand) {
      LocalDemandPlayer(context, playerClass)
    } else {
      LocalCommonPlayer(context, playerClass)
    }
    // OpenGL accepts AUTO and SHARED_TEXTURE, and rejects READ_DRAW even when a custom renderer is
    // set, because these checks run before the renderer is chosen.
    if (graphicsApi == GRAPHICS_API_OPENGL && renderMode == RENDER_MODE_READ_DRAW) {
      throw IllegalArgumentException("OpenGL only support RENDER_MODE_SHARED_TEXTURE")
    }
    // On Vulkan below API 26 only an explicit SHARED_TEXTURE fails; AUTO there takes the direct
    // path below.
    if (graphicsApi == GRAPHICS_API_VULKAN && Build.VERSION.SDK_INT < 26 && renderMode == RENDER_MODE_SHARED_TEXTURE) {
      throw IllegalArgumentException("Vulkan shared texture render mode requested api level 26")
    }
    // A supplied renderer wins. Otherwise OpenGL gets GLSharedTextureRenderer, Vulkan with
    // SHARED_TEXTURE gets VKSharedTextureRenderer, and Vulkan with AUTO or READ_DRAW gets a
    // VKDirectRenderer wrapped in ReadDrawMediator, so AUTO never chooses shared textures on
    // Vulkan.
    val renderer: VideoRenderer<*> = this.renderer ?: if (graphicsApi == GRAPHICS_API_OPENGL) {
      GLSharedTextureRenderer()
    } else {
      if (renderMode == RENDER_MODE_SHARED_TEXTURE) {
        VKSharedTextureRenderer()
      } else {
        VKDirectRenderer(syncRendering).let { renderer ->
          if (sharedContextHandle != 0L) {
            renderer.setSharedContext(sharedContextHandle)
          }
          ReadDrawMediator(player, playerClass, renderer, syncRendering)
        }
      }
    }
    // The checker goes into the EmulatorCheckerManager singleton, so it replaces any checker set
    // by an earlier build.
    return factory.invoke(player, renderer).also {
      this.activity?.let { activity ->
        it.bindActivityLifecycle(activity)
      }
      checker?.let { checker ->
        EmulatorCheckerManager.instance.setChecker(checker)
      }
    }
  }
}
