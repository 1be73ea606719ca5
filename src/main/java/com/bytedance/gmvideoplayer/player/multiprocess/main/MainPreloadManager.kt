/*
 * Implements PreloadManager in this process by forwarding to an IPreloadService obtained from the
 * player service, buffering work issued before a connection exists. The constructor starts
 * binding; each time the service connects, the callback syncs settings and log level, looks up the
 * preload service by the given class name, then replays the last init config and any queued keys.
 * Each key's listener is kept locally and runs once, on the main thread, when
 * PreloadResultListener receives that key's result over Binder.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.main

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bytedance.gmvideoplayer.core.common.PlayerLog
import com.bytedance.gmvideoplayer.core.common.SettingsManager
import com.bytedance.gmvideoplayer.player.base.preload.PreloadConfig
import com.bytedance.gmvideoplayer.player.base.preload.PreloadListener
import com.bytedance.gmvideoplayer.player.base.preload.PreloadManager
import com.bytedance.gmvideoplayer.player.base.utils.EmulatorCheckerManager
import com.bytedance.gmvideoplayer.player.multiprocess.IPreloadService
import com.bytedance.gmvideoplayer.player.multiprocess.PreloadListenerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.utils.BinderCallHelper

/**
 * 主进程预缓存管理，连接预缓存服务
 * */
class MainPreloadManager(context: Context, serviceClass: Class<out PreloadManager>) : PreloadManager {

    /**
     * The application context keeps the binding independent of the lifetime of the context passed
     * in.
     */
    private val connector = PlayerServiceConnector(context.applicationContext)

    private var service: IPreloadService? = null

    /**
     * Keys requested while no live service exists; the connection callback registers them and then
     * clears the list.
     */
    private val pendingKeys = ArrayList<String>()
    private val callbacks = HashMap<String, PreloadListener>()

    private val handler = Handler(Looper.getMainLooper())
    private val listener = PreloadResultListener(this)

    /**
     * Set once init has run; tells the connection callback to resend pendingCallback.
     */
    private var connected = false
    private var pendingCallback: PreloadConfig? = null

    private val tag = "LocalPreloadService"

    init {
        connector.connect { it ->
            try {
                SettingsManager.settingsJson?.apply {
                    it.setCacheDir(this)
                }
                it.setLogLevel(EmulatorCheckerManager.instance.emulatorState)

            } catch (t: Throwable) {
                PlayerLog.errorWithThrowable(tag, "sync settings failed", t)
            }
            service = it.getMediaCache(serviceClass.name)

            // 服务连接后补发连接前缓存的请求
            service?.also { preloadService ->
                if (connected) {
                    BinderCallHelper.callSafely(preloadService) {
                        it.preload(pendingCallback)
                    }
                }
                for (key in pendingKeys) {
                    BinderCallHelper.callSafely(preloadService) {
                        it.setCallback(key, listener)
                    }
                }
                // Cleared after replay so a later reconnect does not register the same keys twice.
                pendingKeys.clear()
            }

        }
    }

    /**
     * The config is stored in both branches so a later reconnect can resend it; with a service
     * present it is also sent at once.
     */
    override fun init(context: Context, config: PreloadConfig) {
        if (service == null) {
            connected = true
            pendingCallback = config
        } else {
            connected = true
            pendingCallback = config
            BinderCallHelper.callSafely(service) {
                it.preload(config)
            }
        }
    }

    override fun preload(key: String, callback: PreloadListener) {
        if (key == null) {
            return
        }
        // A second preload for the same key replaces the earlier listener, which then never fires.
        callback?.apply {
            callbacks[key] = this
        }
        // Queues the key when there is no service or its binder is dead; the listener above is
        // stored either way.
        if (service?.asBinder()?.isBinderAlive != true) {
            pendingKeys += key
        } else {
            BinderCallHelper.callSafely(service) {
                it.setCallback(key, listener)
            }
        }
    }

    override fun getCachePath(key: String): String? {
        // null is passed as the fallback path, as 0.0f is for progress below.
        return BinderCallHelper.callOrDefault(service, null) {
            it.getPreloadInfo(key)
        }
    }

    override fun getProgress(key: String): Float {
        return BinderCallHelper.callOrDefault(service, 0.0f) {
            it.getProgress(key)
        }
    }

    override fun clearCache() {
        BinderCallHelper.callSafely(service) {
            it.release()
        }
    }

    /**
     * Binder results arrive on a binder thread, so each one is posted to the main-looper handler
     * before touching callbacks.
     */
    class PreloadResultListener(private val tag: MainPreloadManager) :
        PreloadListenerWrapper.PreloadListenerWrapperStub() {
        override fun onPreloadComplete(key: String?, path: String?) {
            if (key == null) {
                return
            }
            tag.handler.post {
                // remove makes each listener fire at most once; a result for an unknown or already
                // finished key is ignored.
                val listener = tag.callbacks.remove(key)
                listener?.onSuccess(key, path.orEmpty())
            }
        }

        override fun onPreloadError(key: String?, code: Int, message: String?) {
            if (key == null) {
                return
            }
            tag.handler.post {
                val listener = tag.callbacks.remove(key)
                listener?.onError(key, code, message.orEmpty())
            }
        }
    }
}
