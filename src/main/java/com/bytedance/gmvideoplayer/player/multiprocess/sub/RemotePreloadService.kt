/*
 * Exposes a PreloadManager, fetched from ModuleRegistry by class name, through the IPreloadService
 * stub. Each method forwards straight to that manager. preload initialises it with a config,
 * setCallback starts preloading a URL with a remote listener, and release clears its cache.
 * PreloadCallbackAdapter turns manager callbacks into binder calls wrapped in callSafely, so a
 * failing remote listener is reported and not thrown back into the manager.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.sub

import android.content.Context
import com.bytedance.gmvideoplayer.player.base.preload.ModuleRegistry
import com.bytedance.gmvideoplayer.player.base.preload.PreloadConfig
import com.bytedance.gmvideoplayer.player.base.preload.PreloadListener
import com.bytedance.gmvideoplayer.player.base.preload.PreloadManager
import com.bytedance.gmvideoplayer.player.multiprocess.PreloadListenerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.IPreloadService
import com.bytedance.gmvideoplayer.player.multiprocess.utils.BinderCallHelper.callSafely

internal class RemotePreloadService(
    private val context: Context,
    clazzName: String
) : IPreloadService.PreloadServiceStub() {

    /**
     * Resolved once at construction; Class.forName throws if clazzName names no class.
     */
    private val preloadService: PreloadManager =
        ModuleRegistry.get(Class.forName(clazzName) as Class<out PreloadManager>)

    override fun preload(config: PreloadConfig) {
        preloadService.init(context, config)
    }

    /**
     * Starts a preload of url, wrapping the remote listener in a new adapter on each call.
     */
    override fun setCallback(url: String, callback: PreloadListenerWrapper) {
        preloadService.preload(url, PreloadCallbackAdapter(callback))
    }

    override fun getPreloadInfo(url: String): String? {
        return preloadService.getCachePath(url)
    }

    override fun getProgress(url: String): Float {
        return preloadService.getProgress(url)
    }

    override fun release() {
        preloadService.clearCache()
    }

    class PreloadCallbackAdapter(private val listener: PreloadListenerWrapper) : PreloadListener {
        override fun onSuccess(url: String, path: String) {
            callSafely(listener) {
                it.onPreloadComplete(url, path)
            }
        }

        override fun onError(url: String, code: Int, messages: String) {
            callSafely(listener) {
                it.onPreloadError(url, code, messages)
            }
        }

    }

}
