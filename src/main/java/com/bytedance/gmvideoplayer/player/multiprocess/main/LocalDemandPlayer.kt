/*
 * Proxies a video player that lives in a service process, reached through PlayerServiceConnector
 * and a DemandPlayerWrapper binder. The constructor connects asynchronously on the main looper.
 * Until the wrapper arrives, commands routed through usePlayer queue up in playerActions and are
 * replayed in order once it does. Getters instead pass a default to
 * BinderCallHelper.callOrDefault. State listeners are wrapped in MainPlayerStateForwarder
 * instances kept in playerMap, which is emptied on disconnect, release or remote process death.
 * The player, the queue and the map are all guarded by synchronized(this).
 */
package com.bytedance.gmvideoplayer.player.multiprocess.main

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.bytedance.gmvideoplayer.core.common.PlayerLog
import com.bytedance.gmvideoplayer.core.common.SettingsManager
import com.bytedance.gmvideoplayer.player.base.api.DataSource
import com.bytedance.gmvideoplayer.player.base.api.FrameBuffer
import com.bytedance.gmvideoplayer.player.base.api.FrameBufferProvider
import com.bytedance.gmvideoplayer.player.base.api.FrameProvider
import com.bytedance.gmvideoplayer.player.base.api.PlaybackOptions
import com.bytedance.gmvideoplayer.player.base.api.Player
import com.bytedance.gmvideoplayer.player.base.api.PlayerEventListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.bytedance.gmvideoplayer.player.base.api.VideoPlayer
import com.bytedance.gmvideoplayer.player.base.utils.EmulatorCheckerManager
import com.bytedance.gmvideoplayer.player.multiprocess.DemandPlayerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.PlayerStateListenerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.utils.BinderCallHelper

internal class LocalDemandPlayer(context: Context, playerClass: Class<out PlayerSurface>) :
    FrameProvider, VideoPlayer, FrameBufferProvider, PlayerSurface {

    companion object {
        const val TAG = "LocalDemandPlayer"
        /**
         * Lives in the companion, so one flag governs every instance; when true, release also
         * releases the remote wrapper rather than only pausing it.
         */
        var enableCloseProcessOnRelease = false
    }

    private var player: DemandPlayerWrapper? = null
    /**
     * Commands issued before the connection completes, kept in call order; they are replayed once
     * and then dropped.
     */
    private val playerActions: ArrayList<((DemandPlayerWrapper) -> Unit)> = arrayListOf()
    /**
     * Keyed by the caller's own listener so a duplicate add is ignored and a remove can find the
     * exact forwarder that was registered remotely.
     */
    val playerMap = HashMap<PlayerStateListener, PlayerStateListenerWrapper>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val connector = PlayerServiceConnector(context)

    private fun onServiceDisconnect(from: String) {
        PlayerLog.debug(TAG, "onServiceDisconnect: $from")
        synchronized(this) {
            // Each forwarder is told to clear its listener before the map is emptied, so later
            // adds start from an empty map.
            playerMap.forEach { (it.value as MainPlayerStateForwarder).clearListener() }
            playerMap.clear()
        }
    }

    init {
        connector.setDisconnectedAction {
            onServiceDisconnect("service disconnect")
        }

        // Posting defers the connection past the constructor, so calls made right after
        // construction land in the queue.
        mainHandler.post {
            connector.connect {
                // A failed settings sync is only logged and does not stop the player from being
                // obtained below.
                try {
                    SettingsManager.settingsJson?.let(it::setCacheDir)
                    it.setLogLevel(EmulatorCheckerManager.instance.emulatorState)
                } catch (t: Throwable) {
                    PlayerLog.errorWithThrowable(TAG, "sync settings failed", t)
                }
                // Assigning the player and draining the queue under the same lock as usePlayer
                // means no action can be queued after the drain and lost, or run ahead of older
                // queued ones.
                synchronized(this) {
                    player = it.getPreloader(playerClass.name)
                    player?.let { wrap ->
                        playerActions.forEach { action ->
                            BinderCallHelper.callSafely(wrap, action)
                        }
                        playerActions.clear()
                        // The listener set is copied under the lock and notified outside it, so
                        // listener callbacks never run while this lock is held.
                        wrap.asBinder().linkToDeath({
                            // tell every listener that the remote player process died
                            synchronized(this) { playerMap.keys.toList() }.forEach { listener ->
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

    override fun getBehaviour(): VideoPlayer = this

    override fun setSurface(surface: Surface?) {
        usePlayer {
            it.setSurface(surface)
        }
    }

    /**
     * Order matters: commands go out before disconnect, and listener cleanup runs last.
     */
    override fun release() {
        usePlayer {
            it.pause()
        }
        if (enableCloseProcessOnRelease) {
            usePlayer {
                it.release()
            }
        }
        connector.disconnect()
        onServiceDisconnect("release")
    }

    override fun setUrl(url: String?) {
        usePlayer {
            it.player.setSource(url)
        }
    }

    override fun setUrlWithOptions(url: String?, playOptions: PlaybackOptions) {
        usePlayer {
            it.player.setSourceWithConfig(url, playOptions)
        }
    }

    override fun play() {
        usePlayer {
            it.player.start()
        }
    }

    override fun pause() {
        usePlayer {
            it.player.pause()
        }
    }

    override fun stop() {
        usePlayer {
            it.player.stop()
        }
    }

    override fun isPlaying(): Boolean {
        return BinderCallHelper.callOrDefault(player, false) {
            it.player.isPlaying
        }
    }

    override fun setVolume(volume: Float) {
        usePlayer {
            it.player.volume = volume
        }
    }

    override fun getCurrentVolume(): Float {
        return BinderCallHelper.callOrDefault(player, 0f) {
            it.player.volume
        }
    }

    override fun setAspectRatio(mode: Player.AspectRatio) {
        usePlayer {
            // Sent as an ordinal, so getAspectRatio relies on the same enum order to map it back.
            // The contract names this call seekTo(int), and its reading getCurrentPosition.
            it.player.seekTo(mode.ordinal)
        }
    }

    /**
     * A missing player yields -1 and so null; an index of 1 maps to values()[1], and anything at
     * or past values().size also gives null.
     */
    override fun getAspectRatio(): Player.AspectRatio? {
        val index = BinderCallHelper.callOrDefault(player, -1) {
            it.player.currentPosition
        }
        if (index < 0) return null
        val values = Player.AspectRatio.values()
        if (index >= values.size) return null
        return values[index]
    }

    override fun setData(source: DataSource) {
        usePlayer {
            it.player.setEventListener(MainDataReader(source))
        }
    }

    override fun setLoop(loop: Boolean) {
        usePlayer {
            it.player.setLooping(loop)
        }
    }

    override fun seekTo(seconds: Double) {
        usePlayer {
            // The contract names the seek setSpeed(double), and the speed setRate.
            it.player.setSpeed(seconds)
        }
    }

    override fun setSpeed(speed: Double) {
        usePlayer {
            it.player.setRate(speed)
        }
    }

    override fun getDuration(): Double {
        return BinderCallHelper.callOrDefault(player, 0.0) {
            it.player.duration
        }
    }

    /**
     * The time is read from the contract's bufferedPosition.
     */
    override fun getTime(): Double {
        return BinderCallHelper.callOrDefault(player, 0.0) {
            it.player.bufferedPosition
        }
    }

    /**
     * The wrapper is built before the lock; on a duplicate add it is discarded and nothing reaches
     * the remote player.
     */
    override fun addPlayerStateListener(listener: PlayerStateListener) {
        val wrapper = MainPlayerStateForwarder(listener)
        synchronized(this) {
            if (playerMap.containsKey(listener))
                return
            playerMap[listener] = wrapper
        }
        // Without a connection this registration is queued and sent once the wrapper arrives.
        usePlayer {
            it.player.setProgressListener(wrapper)
        }
    }

    override fun addPlayerEventListener(listener: PlayerEventListener) {

    }

    override fun removePlayerStateListener(listener: PlayerStateListener) {
        // Removal from the map happens immediately; the remote unregister may wait in the queue
        // until connection.
        val removed = synchronized(this) { playerMap.remove(listener) } ?: return
        usePlayer {
            removed.also { wrapper ->
                it.player.removeProgressListener(wrapper)
                if (wrapper is MainPlayerStateForwarder)
                    wrapper.clearListener()
            }
        }
    }

    override fun removePlayerEventListener(listener: PlayerEventListener) {

    }

    /**
     * Both frame getters use null as the default.
     */
    override fun getFrame(): Bitmap? {
        return BinderCallHelper.callOrDefault(player, null) {
            it.currentFrame
        }
    }

    override fun getFrameBuffer(forceUpdate: Boolean): FrameBuffer? {
        return BinderCallHelper.callOrDefault(player, null) {
            it.getMediaInfo(forceUpdate)
        }
    }

    /**
     * Before each command, a changed emulator state is pushed to the service if one is connected;
     * any error there is ignored so the command still proceeds.
     */
    private fun usePlayer(action: (DemandPlayerWrapper) -> Unit) {
        try {
            if (EmulatorCheckerManager.instance.isChanged) {
                connector.service?.setLogLevel(
                    EmulatorCheckerManager.instance.emulatorState
                )
                EmulatorCheckerManager.instance.isChanged = false
            }
        } catch (_: Throwable) {
        }
        // Runs now when connected, otherwise queues: setUrl then play before connection become two
        // queued actions replayed in that order.
        synchronized(this) {
            player?.also {
                BinderCallHelper.callSafely(it, action)
            } ?: run {
                playerActions.add(action)
            }
        }
    }

    /**
     * Goes to start on the wrapper itself, not to its inner player.
     */
    override fun forceDraw() {
        usePlayer {
            it.start()
        }
    }
}
