/*
 * Acts as a bound Android service that hands out player, preloader and media-cache objects through
 * a binder stub. When a client binds, it reads a common-service binder from the intent extras,
 * installs it in GlobalConfig as the common-parameters provider by way of CommonServiceBridge, and
 * starts MonitorReporter. It then returns the stub. Clients call the stub to push settings JSON
 * and an emulator flag, and to request wrappers by key.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.sub

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.bytedance.gmvideoplayer.core.common.CommonParamsProvider
import com.bytedance.gmvideoplayer.core.common.GlobalConfig
import com.bytedance.gmvideoplayer.core.common.SettingsManager
import com.bytedance.gmvideoplayer.core.common.monitor.MonitorReporter
import com.bytedance.gmvideoplayer.player.base.utils.EmulatorCheckerManager
import com.bytedance.gmvideoplayer.player.multiprocess.CommonPlayerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.CommonService
import com.bytedance.gmvideoplayer.player.multiprocess.DemandPlayerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.IPlayerService
import com.bytedance.gmvideoplayer.player.multiprocess.IPreloadService
import com.bytedance.gmvideoplayer.player.multiprocess.utils.BinderCallHelper
import org.json.JSONObject

class PlayerService : Service() {

    companion object {
        private const val TAG = "PlayerService"

        /**
         * The bind intent must carry a bundle extra under this key, and that bundle holds the
         * common-service binder under KEY_COMMON_SERVICE.
         */
        const val KEY_BINDERS = "binders"

        const val KEY_COMMON_SERVICE = "common_service"
    }

    private val service = object : IPlayerService.PlayerServiceStub() {

        // The argument is parsed as a settings JSON object rather than used as a path. A null
        // argument is ignored, and a parse or load failure is logged at info level and not
        // rethrown.
        override fun setCacheDir(dir: String?) {
            dir?.let {
                try {
                    SettingsManager.loadSettings(JSONObject(it))
                } catch (e: Throwable) {
                    Log.i(TAG, "sync settings fail", e)
                }
            }
        }

        // Negative values are ignored. A level of 1 marks the device as an emulator, and any other
        // non-negative value, such as 0 or 2, clears that flag.
        override fun setLogLevel(level: Int) {
            if (level < 0) {
                return
            }
            EmulatorCheckerManager.instance.setIsEmulator(level == 1)
        }

        // A null key yields null. Otherwise every call builds a new wrapper, so two calls with the
        // same key return distinct objects.
        override fun getPlayer(key: String?): CommonPlayerWrapper? {
            return if (key == null) {
                null
            } else ProcessPlayer(this@PlayerService, key)
        }

        override fun getPreloader(key: String?): DemandPlayerWrapper? {
            return if (key == null) {
                null
            } else RemotePlayer(this@PlayerService, key)
        }

        override fun getMediaCache(key: String?): IPreloadService? {
            return if (key == null) {
                null
            } else RemotePreloadService(this@PlayerService, key)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        try {
            // Obtain the common service binder passed in with the bind intent
            val service = CommonService.CommonServiceStub.asInterface(
                intent?.getBundleExtra(KEY_BINDERS)?.getBinder(KEY_COMMON_SERVICE)
            )

            // Debug mode takes its value from the common service's isReady property.
            GlobalConfig.instance.isDebugEnabled = service.isReady
            GlobalConfig.instance.setCommonParamsProvider(CommonServiceBridge(service))
            MonitorReporter.init(this)
        } catch (e: Throwable) {
            // Any failure during setup is only logged, so the binding still succeeds with the
            // stub, but GlobalConfig and monitoring may be left uninitialized.
            Log.e(TAG, "invoke MainCommonService failed, ignore!", e)
        }
        // This returns the stub field, because the local service declared inside the try block is
        // out of scope here.
        return service
    }

    /**
     * Every getter is a fresh binder call through BinderCallHelper with a fallback value.
     * isOversea falls back to true and updateVersionCode to 0.
     */
    class CommonServiceBridge(
        private val commonService: CommonService
    ) : CommonParamsProvider {

        /**
         * Each getter reads one property of the common service, and the name of that property need
         * not match the name of the getter.
         */
        override fun getDeviceId(): String? =
            BinderCallHelper.callOrDefault(commonService, null) {
                it.version
            }

        override fun getHostAid(): String? =
            BinderCallHelper.callOrDefault(commonService, null) {
                it.provider
            }

        override fun getChannel(): String? =
            BinderCallHelper.callOrDefault(commonService, null) {
                it.source
            }

        override fun getAppVersion(): String? =
            BinderCallHelper.callOrDefault(commonService, null) {
                it.sessionId
            }

        override fun getUpdateVersionCode(): Int =
            BinderCallHelper.callOrDefault(commonService, 0) {
                it.retryCount
            }

        override fun isOversea(): Boolean =
            BinderCallHelper.callOrDefault(commonService, true) {
                it.isMuted
            }

        /**
         * The list is returned exactly as the common service gives it, or null when the call falls
         * back.
         */
        override fun getConfigUrls(): List<String>? =
            BinderCallHelper.callOrDefault(commonService, null) {
                it.supportedCodecs
            }

        override fun getReportUrls(): List<String>? =
            BinderCallHelper.callOrDefault(commonService, null) {
                it.supportedFormats
            }

    }

}
