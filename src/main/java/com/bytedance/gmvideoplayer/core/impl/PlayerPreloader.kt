/*
 * Returns the PreloadManager for a class: from ModuleRegistry for single-process use, or from a
 * per-class MainPreloadManager cache otherwise.
 */
package com.bytedance.gmvideoplayer.core.impl

import android.content.Context
import com.bytedance.gmvideoplayer.player.base.preload.ModuleRegistry
import com.bytedance.gmvideoplayer.player.base.preload.PreloadManager
import com.bytedance.gmvideoplayer.player.multiprocess.main.MainPreloadManager
import com.bytedance.gmvideoplayer.player.multiprocess.main.PlayerServiceConnector

object PlayerPreloader {

  private val preloaderCache = HashMap<Class<out PreloadManager>, MainPreloadManager>()

  fun getPreloader(context: Context, clazz: Class<out PreloadManager>, multiProcess: Boolean): PreloadManager {
    return if (!multiProcess) {
      ModuleRegistry.get(clazz)
    } else {
      // The lock makes concurrent callers share one instance per class, and the Context from the
      // first call for a class is the one kept.
      synchronized(this) {
        preloaderCache.getOrPut(clazz) { MainPreloadManager(context, clazz) }
      }
    }
  }

  fun initMultiProcess(context: Context) {
    PlayerServiceConnector(context).run {
      connect {
      }
      disconnect()
    }
  }
}
