/*
 * Bridges a Unity game to a single floating video player. Public calls from the game are wrapped
 * in Runnable tasks on the main looper, where they act on the shared floatingPlayer field; the
 * getters read that field directly on the calling thread instead. init must run first, because
 * every other task does nothing while floatingPlayer is null, and release clears both the player
 * and the callback target. The object itself receives drag, view-switch and player-state events,
 * and FloatingListener receives visibility changes; both forward them as JSON strings to the game
 * object and method recorded by init. On close, a tracking event is also logged with the URL, the
 * playback position and whether playback finished.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer

import android.app.Activity
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.bytedance.gmvideoplayer.core.impl_native.floating.FloatingSwitchListener
import com.bytedance.gmvideoplayer.core.impl_native.floating.FloatingVisibilityListener
import com.bytedance.gmvideoplayer.core.impl_native.floating.OnDragListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.preload.PreloadConfig
import com.bytedance.gmvideoplayer.player.base.preload.PreloadManager
import com.bytedance.gmvideoplayer.player.multiprocess.main.LocalDemandPlayer
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService
import com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.IFloatingPlayer
import com.bytedance.ttgame.module.gamevideoplayer.api.ttplayer.ITTPlayerService
import gsdk.impl.gamevideoplayer.nativeplayer.EventTracker
import gsdk.impl.gamevideoplayer.nativeplayer.FloatingVideoPlayer
import gsdk.impl.gamevideoplayer.nativeplayer.ServiceProxyProvider
import gsdk.impl.gamevideoplayer.nativeplayer.SettingsReader
import gsdk.impl.gamevideoplayer.nativeplayer.UnityMessenger
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Drives the floating native video player; player operations are posted to the main thread
 * and player events are sent back through [UnityMessenger].
 */
object NativeVideoPlayerManager : OnDragListener, FloatingSwitchListener, PlayerStateListener {

    private const val TAG = "NativeVideoPlayerManage"
    /**
     * Bound to the main looper, so every posted task runs in posting order on the UI thread and
     * never overlaps another task.
     */
    private val mMainHandler = Handler(Looper.getMainLooper())

    /**
     * Reused by getLocationArray on every call rather than allocated per call; reset zeroes it for
     * each new init.
     */
    private val locationRect = Rect()

    /**
     * Elapsed-realtime millisecond stamp of the latest visibility change, used as the start point
     * when the close event's on-screen duration is computed.
     */
    private var mFloatingShowTime: Long = 0
    /**
     * Becomes true once a state-4 callback arrives and is cleared only by reset, so it stays true
     * through later seeks or replays of the same init.
     */
    private var mVideoPlayCompletion: Boolean = false

    private var url: String = ""
    /**
     * Both callback names must be non-null for any event to reach Unity; InitTask sets them and
     * ReleaseTask clears them.
     */
    private var callbackMethod : String? = null
    private var callbackGameObjectName : String? = null
    private var floatingPlayer: IFloatingPlayer? = null

    /**
     * Guards the preload manager setup so it runs at most once, even across several init calls.
     */
    private var isPreloadManagerSetup : Boolean = false
    /**
     * Weak, so the cached game activity does not keep a destroyed activity alive; getUnityActivity
     * refills it when it is cleared.
     */
    private var unityActivity: WeakReference<Activity>? = null

    /**
     * Clears per-video state only; the callback names and the player instance are handled
     * separately by InitTask and ReleaseTask.
     */
    private fun reset() {
        url = ""
        mVideoPlayCompletion = false
        mFloatingShowTime = 0
        locationRect.set(0, 0, 0, 0)
    }

    /**
     * Does nothing when the glue service or its game info is missing. awemeAppId is stored as the
     * server id and aid as the role id, which InitTask later copies into the tracker's global
     * params, so this must run before the init task executes for those values to appear.
     */
    fun setGameInfo(awemeAppId: String?, aid: String?) {
        val glueService = ModuleManager.getService(
            IPlayerGlueService::class.java
        )
        val gameInfo = glueService?.gameInfo
        gameInfo?.run {
            setServerId(awemeAppId)
            setRoleId(aid)
        }
    }

    /**
     * Returns at once; all setup happens later in InitTask on the main thread, so a call made
     * right after this one may still see the previous player.
     */
    fun init(
        callbackGameObject: String,
        callbackMethod: String,
        url: String,
        x : Int,
        y : Int,
        width : Int,
        height : Int
    ) {
        mMainHandler.post(InitTask(callbackGameObject, callbackMethod, x, y, width, height, url))
    }

    private class InitTask(
        private val gameObjectName: String,
        private val methodName: String,
        private val x: Int,
        private val y: Int,
        private val width: Int,
        private val height: Int,
        private val videoUrl: String
    ) : Runnable {
        override fun run() {
            // Callback names are recorded before the activity check, so they stay set even if no
            // activity is found and no player is created.
            callbackGameObjectName = gameObjectName
            callbackMethod = methodName
            val glueService = ModuleManager.getService(
                IPlayerGlueService::class.java
            )
            val gameInfo = glueService?.gameInfo
            gameInfo?.let {
                val gameInfoJson = it.toJSONObject()
                EventTracker.putGlobalParam(
                    "app_id",
                    gameInfoJson.optString("app_id")
                )
                EventTracker.putGlobalParam(
                    "server_id",
                    gameInfoJson.optString("server_id")
                )
                EventTracker.putGlobalParam(
                    "role_id",
                    gameInfoJson.optString("role_id")
                )
            }
            // Read from settings on every init, with false as the default when the key is absent.
            LocalDemandPlayer.enableCloseProcessOnRelease =
                SettingsReader.optSetting(SettingsReader.settings, "enable_close_process_on_release", false)
            // Without a current game activity, init stops here, leaving any previous player and
            // URL in place.
            val activity = getUnityActivity() ?: return
            val preloadServiceClass = getPreloadServiceClass()
            // Skipped when the player service supplies no preload class; the flag is set only
            // after init returns, so an exception there lets a later init retry.
            if (!isPreloadManagerSetup && preloadServiceClass != null) {
                val preloadManager = ServiceProxyProvider.getProxy(
                    activity.applicationContext,
                    preloadServiceClass,
                    SettingsReader.isMultiprocessEnabled
                )
                preloadManager.init(
                    activity.applicationContext,
                    PreloadConfig(
                        null,
                        SettingsReader.optSetting(
                            SettingsReader.settings,
                            "preload_max_cache_size",
                            100 * 1024 * 1024
                        ),
                        SettingsReader.optSetting(
                            SettingsReader.settings,
                            "preload_max_cache_age",
                            7 * 24 * 60 * 60
                        )
                    )
                )
                isPreloadManagerSetup = true
            }
            // Per-video state is cleared and the old player released before the new one is built,
            // so only one player exists at a time.
            reset()
            floatingPlayer?.release()
            // This object is passed for the drag, view-switch and player-state listener roles, and
            // a fresh FloatingListener handles visibility.
            floatingPlayer = FloatingVideoPlayer(
                activity,
                x, y, width, height,
                NativeVideoPlayerManager,
                NativeVideoPlayerManager,
                NativeVideoPlayerManager,
                FloatingListener()
            )
            url = videoUrl
            floatingPlayer?.setUrl(videoUrl)
        }
    }

    /**
     * The as? cast checks only that the value is a Class at runtime; the PreloadManager bound is
     * not checked, and a missing service yields null.
     */
    private fun getPreloadServiceClass() : Class<out PreloadManager>?{
        return ModuleManager.getService(ITTPlayerService::class.java)?.preloadServiceClass as? Class<out PreloadManager>
    }

    /**
     * Lookup order: cached weak reference first, then Unity reflection, set up lazily on first
     * need; the static field is read with a null receiver, and only a non-null result is cached.
     */
    private fun getUnityActivity(): Activity? {
        var activity: Activity? = unityActivity?.get()
        if (activity != null) {
            return activity
        }
        if (UnityMessenger.unityPlayerClass == null) {
            UnityMessenger.initUnityReflection()
        }
        if (UnityMessenger.currentActivityField != null) {
            activity = UnityMessenger.currentActivityField?.get(null) as Activity?
        }
        if (activity != null) {
            unityActivity = WeakReference(activity)
        }
        return activity
    }

    fun play() {
        mMainHandler.post(PlayTask)
    }

    fun pause() {
        mMainHandler.post(PauseTask)
    }

    fun stop() {
        mMainHandler.post(StopTask)
    }

    fun setLoop(shouldLoop: Boolean) {
        mMainHandler.post(SetLoopTask(shouldLoop))
    }

    fun seekTo(timeSecond: Double) {
        mMainHandler.post(SeekTask(timeSecond))
    }

    /**
     * Not posted to the main thread, so it reflects the player as of the last task that ran; 0.0
     * when there is no player.
     */
    fun getTime(): Double {
        return floatingPlayer?.time ?: 0.0
    }

    fun getDuration(): Double {
        return floatingPlayer?.duration ?: 0.0
    }

    fun showFullscreen() {
        mMainHandler.post(ShowFullscreenTask)
    }

    fun showFloating() {
        mMainHandler.post(ShowFloatingTask)
    }

    /**
     * Returns [left, top, right, bottom]. With no player, the rect keeps its last values, which
     * are zeros after reset.
     */
    fun getLocationArray(): IntArray {
        floatingPlayer?.getLocationRect(locationRect)
        return intArrayOf(locationRect.left, locationRect.top, locationRect.right, locationRect.bottom)
    }

    fun close() {
        mMainHandler.post(CloseTask)
    }

    fun setWindowChangeTypeHide(hide : Boolean) {
        mMainHandler.post(SetWindowHideTask(hide))
    }


    fun setWindowChangeTypePosition(x : Int, y : Int) {
        mMainHandler.post(SetWindowPositionTask(x, y))
    }

    fun setSpeed(speed: Float) {
        mMainHandler.post(SetSpeedTask(speed))
    }

    fun setVolume(volume : Float) {
        mMainHandler.post(SetVolumeTask(volume))
    }

    fun getCurrentVolume() : Float {
        return floatingPlayer?.currentVolume ?: 0f
    }

    fun release() {
        mMainHandler.post(ReleaseTask)
    }

    /**
     * The put calls sit in a try block; if one throws, the message is still sent with whatever
     * fields were added.
     */
    override fun onViewSwitched(formType: Int) {
        if (callbackMethod != null && callbackGameObjectName != null) {
            val data = JSONObject()
            try {
                data.put("callbackMethod", "onTypeChange")
                data.put("type", formType)
            } catch (e : Throwable) {
                e.printStackTrace()
            }
            UnityMessenger.sendMessage(callbackGameObjectName!!, callbackMethod!!, data.toString())
        }
    }

    override fun onLoadStateChanged(loadState: Int) {
    }

    override fun onPlayerStateChanged(
        state: Int,
        internalState: Int,
        internalErrorMsg: String?
    ) {
        // State 4 is the value this code treats as playback completion; every state is still
        // forwarded below.
        if (state == 4) {
            mVideoPlayCompletion = true
        }
        if (callbackMethod != null && callbackGameObjectName != null) {
            val data = JSONObject()
            try {
                data.put("callbackMethod", "onPlayerStateChanged")
                data.put("state", state)
                data.put("subState", internalState)
                data.put("msg", internalErrorMsg)
            } catch (e : Throwable) {
                e.printStackTrace()
            }
            UnityMessenger.sendMessage(callbackGameObjectName!!, callbackMethod!!, data.toString())
        }
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
    }

    /**
     * dragState is forwarded unchanged as "action"; the view argument is not used.
     */
    override fun onDrag(view: View, dragState: Int) {
        if (callbackMethod != null && callbackGameObjectName != null) {
            val data = JSONObject()
            try {
                data.put("callbackMethod", "onDrag")
                data.put("action", dragState)
            } catch (e : Throwable) {
                e.printStackTrace()
            }
            UnityMessenger.sendMessage(callbackGameObjectName!!, callbackMethod!!, data.toString())
        }
    }

    /**
     * Nested rather than inner, so it reaches the manager's state through the object's fields, not
     * through a captured instance.
     */
    class FloatingListener : FloatingVisibilityListener {
        override fun onFloatingVisibilityChanged(visibility: Int) {
            // Every visibility change restarts the timer, so the close event measures time since
            // the most recent change, not since init.
            mFloatingShowTime = SystemClock.elapsedRealtime()
        }

        override fun onFloatingVisibilityChangedWithReason(visibility: Int, closeReason: Int) {
            // Milliseconds are converted to seconds; for example, a stamp of 10,000 and a close at
            // 25,500 give 15.5, which is reported as total_duration.
            val duration = (SystemClock.elapsedRealtime() - mFloatingShowTime) / 1000f
            val totalDuration = floatingPlayer?.duration?.toFloat() ?: 0f
            val currentDuration = floatingPlayer?.time?.toFloat() ?: 0f
            // Clamped at zero; for example, a duration of 60 with a time of 65 gives a remaining
            // duration of 0 rather than -5.
            val remainDuration = Math.max(0f, totalDuration - currentDuration)
            val event = EventTracker.newEvent("video_player_close")
                .putParam("form_type", if (visibility == 0) "window" else "fullscreen")
                .putParam("video_url", url)
                .putParam("current_duration", currentDuration)
                .putParam("remain_duration", remainDuration)
                .putParam("total_duration", duration)
                .putParam("if_finish", if (mVideoPlayCompletion) 1 else 0)
            // Global params are added after the event's own params, so a global key of the same
            // name overwrites the event's value.
            event.params.putAll(EventTracker.globalParams)
            val eventName = event.eventName
            val eventData = JSONObject(event.params)
            // The inject container is looked up lazily on first use
            if (EventTracker.injectContainer == null) {
                EventTracker.injectContainer =
                    ModuleManager.getService(IPlayerGlueService::class.java)?.injectContainer
            }
            EventTracker.injectContainer?.sendLog(false, eventName, eventData)
            if (callbackMethod != null && callbackGameObjectName != null) {
                val data = JSONObject()
                try {
                    data.put("callbackMethod", "onClose")
                    // Any reason other than 1 is reported to Unity as 0.
                    data.put("close_reason", if (closeReason == 1) 1 else 0)
                } catch (e : Throwable) {
                    e.printStackTrace()
                }
                UnityMessenger.sendMessage(callbackGameObjectName!!, callbackMethod!!, data.toString())
            }
        }
    }

    private class SeekTask(private val seconds: Double) : Runnable {
        override fun run() {
            floatingPlayer?.seekSecond(seconds)
        }
    }

    private class SetLoopTask(private val shouldLoop: Boolean) : Runnable {
        override fun run() {
            floatingPlayer?.setLoop(shouldLoop)
        }
    }

    private object PlayTask : Runnable {
        override fun run() {
            floatingPlayer?.play()
        }
    }

    private object PauseTask : Runnable {
        override fun run() {
            floatingPlayer?.pause()
        }
    }

    /**
     * No separate stop call is made: pausing and seeking to zero leaves the player ready to
     * restart from the beginning.
     */
    private object StopTask : Runnable {
        override fun run() {
            floatingPlayer?.pause()
            floatingPlayer?.seekSecond(0.0)
        }
    }

    private object ShowFloatingTask : Runnable {
        override fun run() {
            floatingPlayer?.showWindow()
        }
    }

    private object ShowFullscreenTask : Runnable {
        override fun run() {
            floatingPlayer?.showFullscreen()
        }
    }

    private object CloseTask : Runnable {
        override fun run() {
            floatingPlayer?.close(false)
        }
    }

    /**
     * Callback names are cleared before the player is released, so events raised from here on are
     * not forwarded to Unity; url and the completion flag stay until the next reset.
     */
    private object ReleaseTask : Runnable {
        override fun run() {
            callbackGameObjectName = null
            callbackMethod = null
            floatingPlayer?.release()
            floatingPlayer = null
        }
    }

    private class SetSpeedTask(private val speed: Float) : Runnable {
        override fun run() {
            // The Float from the game is widened to Double for the player call.
            floatingPlayer?.setSpeed(speed.toDouble())
        }
    }

    private class SetVolumeTask(private val volume: Float) : Runnable {
        override fun run() {
            floatingPlayer?.setVolume(volume)
        }
    }

    private class SetWindowHideTask(private val hide:Boolean) : Runnable {
        override fun run() {
            floatingPlayer?.viewController?.setWindowChangeTypeHide(hide)
        }
    }

    private class SetWindowPositionTask(private val x: Int, private val y: Int) : Runnable {
        override fun run() {
            // Calls with either coordinate negative are dropped without any callback to the game.
            if (x >= 0 && y >= 0) {
                floatingPlayer?.viewController?.setWindowChangeTypePosition(x, y)
            }
        }
    }
}
