/*
 * Forwards every player call to a player object obtained from a separate playback service, and
 * queues calls made before that object is available. The constructor posts a connect on the main
 * thread. Once the service answers, it syncs settings, fetches the player for the given class and
 * replays the queued actions in order. Player access, the queue and listener registration go
 * through usePlayer under the instance lock. Service disconnect, player-process death and release
 * all end in onServiceDisconnect, which detaches and clears both listener maps.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.main

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.bytedance.gmvideoplayer.core.common.PlayerLog
import com.bytedance.gmvideoplayer.core.common.SettingsManager
import com.bytedance.gmvideoplayer.player.base.api.FrameBuffer
import com.bytedance.gmvideoplayer.player.base.api.FrameBufferProvider
import com.bytedance.gmvideoplayer.player.base.api.FrameProvider
import com.bytedance.gmvideoplayer.player.base.api.PlaybackOptions
import com.bytedance.gmvideoplayer.player.base.api.Player
import com.bytedance.gmvideoplayer.player.base.api.Player.AspectRatio
import com.bytedance.gmvideoplayer.player.base.api.PlayerEventListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.bytedance.gmvideoplayer.player.base.utils.EmulatorCheckerManager
import com.bytedance.gmvideoplayer.player.multiprocess.CommonPlayerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.PlayerEventListenerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.PlayerStateListenerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.utils.BinderCallHelper

/**
 * 通过播放服务转发播放器调用，未连接时缓存待执行的操作
 */
class LocalCommonPlayer(
    context: Context,
    playerClass: Class<out PlayerSurface>
) : Player, FrameBufferProvider, FrameProvider, PlayerSurface {

    /**
     * The disconnect callback only clears listener state; the player reference itself is left as
     * it is.
     */
    private val connector = PlayerServiceConnector(context).apply {
        setDisconnectedAction {
            onServiceDisconnect("service disconnect")
        }
    }
    private var player: CommonPlayerWrapper? = null
    /**
     * FIFO queue of calls made while player is null, guarded by the instance lock and drained
     * exactly once when the service connects.
     */
    private val playerPendingActions: MutableList<(CommonPlayerWrapper) -> Unit> = mutableListOf()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Maps each caller's listener to the forwarder actually registered with the remote player, so
     * removal can pass the same forwarder object back.
     */
    val playerStateListenerMap: HashMap<PlayerStateListener, PlayerStateListenerWrapper> =
        hashMapOf()
    val playerEventListenerMap: HashMap<PlayerEventListener, PlayerEventListenerWrapper> =
        hashMapOf()

    /**
     * The connect starts from the main looper even when the player is built on another thread.
     */
    init {
        mainHandler.post {
            connector.connect { service ->
                try {
                    // A failure in syncing settings is only logged, so the player is still fetched
                    // and queued actions still run.
                    SettingsManager.settingsJson?.let { service.setCacheDir(it) }
                    // 同步当前的日志等级
                    service.setLogLevel(EmulatorCheckerManager.instance.emulatorState)
                } catch (throwable: Throwable) {
                    PlayerLog.errorWithThrowable(
                        TAG,
                        "sync settings failed",
                        throwable
                    )
                }

                // Assigning player and draining the queue under one lock means a concurrent
                // usePlayer either lands in the queue before the drain or runs after it, never in
                // between.
                synchronized(this@LocalCommonPlayer) {
                    player = service.getPlayer(playerClass.name)
                    player?.let {
                        // mutable clear更改列表
                        val actions = playerPendingActions.toList()
                        playerPendingActions.clear()
                        // 连接播放器后，处理pending的action
                        actions.forEach { action ->
                            BinderCallHelper.callSafely(it, action)
                        }

                        // 播放进程死亡时通知状态监听者并断开
                        it.asBinder().linkToDeath({
                            // Listener keys are copied under the lock, but callbacks run outside
                            // it, so a listener that calls back into this player cannot block on
                            // the lock.
                            synchronized(this@LocalCommonPlayer) {
                                playerStateListenerMap.keys.toList()
                            }.forEach { listener ->
                                listener.onPlayerStateChanged(
                                    5,
                                    1000,
                                    "player process death"
                                )
                            }
                            onServiceDisconnect("player process death")
                        }, 0)
                    }
                }
            }
        }
    }

    /**
     * This object is its own Player behaviour.
     */
    override fun getBehaviour(): Player = this

    override fun setSurface(surface: Surface?) {
        usePlayer {
            it.setSurface(surface)
        }
    }

    /**
     * If the service has not connected yet, release is queued rather than sent, and the disconnect
     * below still runs at once.
     */
    override fun release() {
        usePlayer { it.release() }
        connector.disconnect()
        onServiceDisconnect("release")
    }

    override fun setUrl(url: String?) {
        usePlayer { player ->
            player.callback.setDataSource(url)
        }
    }

    override fun setUrlWithOptions(url: String?, playOptions: PlaybackOptions) {
        usePlayer {
            it.callback.setDataSource(url, playOptions)
        }
    }

    override fun play() {
        usePlayer { player ->
            player.callback.start()
        }
    }

    override fun pause() {
        usePlayer { player ->
            player.callback.pause()
        }
    }

    override fun stop() {
        usePlayer { player ->
            player.callback.stop()
        }
    }

    /**
     * Reads that need a return value are not queued; with no player they return the default.
     */
    override fun isPlaying(): Boolean {
        return BinderCallHelper.callOrDefault(player, false) {
            it.callback.isPlaying
        }
    }

    override fun setVolume(volume: Float) {
        usePlayer { player ->
            player.callback.setVolume(volume)
        }
    }

    override fun getCurrentVolume(): Float {
        return BinderCallHelper.callOrDefault(player, 0f) {
            it.callback.volume
        }
    }

    override fun setAspectRatio(mode: AspectRatio) {
        usePlayer { player ->
            player.callback.setAspectRatio(mode.ordinal)
        }
    }

    /**
     * The aspect ratio crosses the binder as the enum ordinal. For example, ordinal 2 maps back to
     * values()[2], while the -1 default or any code at or beyond values.size yields null.
     */
    override fun getAspectRatio(): AspectRatio? {
        val code =
            BinderCallHelper.callOrDefault(player, -1) { it.callback.aspectRatio }
        if (code < 0) {
            return null
        }
        val values = AspectRatio.values()
        if (code >= values.size) {
            return null
        }
        return values[code]
    }

    /**
     * The early return only skips obvious duplicates; the action re-checks because several adds of
     * one listener can be queued before connecting.
     */
    override fun addPlayerStateListener(listener: PlayerStateListener) {
        if (playerStateListenerMap.containsKey(listener)) {
            return
        }
        usePlayer {
            // For example, two adds before connect queue two actions; the first registers a
            // forwarder and the second finds the key and stops.
            if (playerStateListenerMap.containsKey(listener)) return@usePlayer
            val wrapper = MainPlayerStateForwarder(listener)
            playerStateListenerMap[listener] = wrapper
            it.callback.addStateListener(wrapper)
        }
    }

    override fun removePlayerStateListener(listener: PlayerStateListener) {
        // The call is skipped only when connected and the listener is unknown. When not yet
        // connected, the removal is queued so it runs after any queued add of the same listener.
        if (synchronized(this) { player != null && !playerStateListenerMap.containsKey(listener) }) {
            return
        }
        usePlayer {
            val wrapper = playerStateListenerMap.remove(listener)
            if (wrapper != null) {
                it.callback.removeStateListener(wrapper)
                (wrapper as? MainPlayerStateForwarder)?.clearListener()
            }
        }
    }

    override fun addPlayerEventListener(listener: PlayerEventListener) {
        if (playerEventListenerMap.containsKey(listener)) {
            return
        }
        usePlayer {
            if (playerEventListenerMap.containsKey(listener)) return@usePlayer
            val wrapper = MainPlayerEventForwarder(listener)
            playerEventListenerMap[listener] = wrapper
            it.callback.addEventListener(wrapper)
        }
    }

    override fun removePlayerEventListener(listener: PlayerEventListener) {
        // Same rule as removePlayerStateListener: unknown listeners are skipped only once
        // connected.
        if (synchronized(this) { player != null && !playerEventListenerMap.containsKey(listener) }) {
            return
        }
        usePlayer {
            val wrapper = playerEventListenerMap.remove(listener)
            if (wrapper != null) {
                it.callback.removeEventListener(wrapper)
                (wrapper as? MainPlayerEventForwarder)?.clearListener()
            }
        }
    }

    override fun getFrame(): Bitmap? {
        return BinderCallHelper.callOrDefault(
            player, null
        ) { it.captureFrame() }
    }

    override fun getFrameBuffer(useConfig: Boolean): FrameBuffer? {
        return BinderCallHelper.callOrDefault(
            player, null
        ) { it.getConfig(useConfig) }
    }

    /**
     * Pending log-level changes are pushed on each call before the action is run or queued.
     * Actions run while the lock is held, so the binder call itself is made under the lock.
     */
    private fun usePlayer(action: (CommonPlayerWrapper) -> Unit) {
        val manager = EmulatorCheckerManager.instance
        if (manager.isChanged) {
            connector.service?.setLogLevel(manager.emulatorState)
            manager.isChanged = false
        }
        synchronized(this) {
            val p = player
            if (p == null) {
                playerPendingActions.add(action)
            } else {
                BinderCallHelper.callSafely(p, action)
            }
        }
    }

    /**
     * Every forwarder is cast to the main-process forwarder types, which are the only types the
     * add methods store, and is detached before its map is emptied.
     */
    private fun onServiceDisconnect(form: String) {
        PlayerLog.debug(TAG, "onServiceDisconnect: $form")
        synchronized(this) {
            playerStateListenerMap.forEach { (_, wrapper) ->
                (wrapper as MainPlayerStateForwarder).clearListener()
            }
            playerStateListenerMap.clear()
            playerEventListenerMap.forEach { (_, wrapper) ->
                (wrapper as MainPlayerEventForwarder).clearListener()
            }
            playerEventListenerMap.clear()
        }
    }

    companion object {
        const val TAG = "LocalCommonPlayer"
    }
}
