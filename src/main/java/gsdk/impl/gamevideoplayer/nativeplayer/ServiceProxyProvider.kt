/*
 * Returns a PreloadManager for a class: the in-process ModuleRegistry instance when multiProcess
 * is false, otherwise one cached MainPreloadManager per class.
 */
package gsdk.impl.gamevideoplayer.nativeplayer

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

import com.bytedance.gmvideoplayer.player.base.preload.ModuleRegistry
import com.bytedance.gmvideoplayer.player.base.preload.PreloadManager
import com.bytedance.gmvideoplayer.player.multiprocess.main.MainPreloadManager

/**
 * 按 clazz 提供 PreloadManager：
 *  - multiProcess=true → 缓存的代理（和主进程通信）
 *  - multiProcess=false → 直接用本进程真实实现
 */
object ServiceProxyProvider {

    private val proxyCache = ConcurrentHashMap<Class<out PreloadManager>, MainPreloadManager>()

    fun getProxy(
        context: Context,
        clazz: Class<out PreloadManager>,
        multiProcess: Boolean
    ): PreloadManager {
        if (!multiProcess) {
            // Not cached here; each call asks ModuleRegistry again.
            return ModuleRegistry.get(clazz)
        }
        // Double-checked creation: the map is read without the lock, then checked again inside
        // synchronized, so concurrent callers for one class share a single proxy. The context of
        // the first caller is the one kept.
        return proxyCache[clazz] ?: synchronized(this) {
            proxyCache[clazz] ?: MainPreloadManager(context, clazz).also { proxyCache[clazz] = it }
        }
    }
}
