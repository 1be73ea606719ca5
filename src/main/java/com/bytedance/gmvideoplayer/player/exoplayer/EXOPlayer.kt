/*
 * Adapts a bundled playback engine to the app's VideoPlayer, PlayerSurface and PlayerStateListener
 * interfaces. Each control call reports its action to PlayerMonitor on the caller's thread, then
 * posts the engine work to the main looper, where exoPlayer is driven through casts to ei and jc.
 * Getters that return a value run their read through runForResult and wait on a CountDownLatch for
 * at most five seconds. The class also listens to its own state changes and forwards them to
 * PlayerMonitor, using the monitor record that setUrl creates, so no reports appear before a URL
 * has been set.
 */
package com.bytedance.gmvideoplayer.player.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import com.bytedance.gmvideoplayer.player.base.api.DataSource
import com.bytedance.gmvideoplayer.player.base.api.PlaybackOptions
import com.bytedance.gmvideoplayer.player.base.api.Player
import com.bytedance.gmvideoplayer.player.base.api.PlayerEventListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.bytedance.gmvideoplayer.player.base.api.VideoPlayer
import com.bytedance.gmvideoplayer.player.base.monitor.PlayerMonitor
import exoplayer.apk.reduction.playerevents.aj
import exoplayer.apk.reduction.playerevents.al
import exoplayer.apk.reduction.playerevents.ad
import exoplayer.apk.reduction.playerevents.bd
import exoplayer.apk.reduction.playerevents.cs
import exoplayer.apk.reduction.playerevents.cv
import exoplayer.apk.reduction.playerevents.de
import exoplayer.apk.reduction.playerevents.dt
import exoplayer.apk.reduction.playerevents.eo
import exoplayer.apk.reduction.playerevents.ei
import exoplayer.apk.reduction.playerevents.fa
import exoplayer.apk.reduction.playerevents.fc
import exoplayer.apk.reduction.playerevents.fr
import exoplayer.apk.reduction.playerevents.g0
import exoplayer.apk.reduction.playerevents.gr
import exoplayer.apk.reduction.playerevents.hb
import exoplayer.apk.reduction.playerevents.hg
import exoplayer.apk.reduction.playerevents.iv
import exoplayer.apk.reduction.playerevents.jc
import exoplayer.apk.reduction.playerevents.PlayerEventDispatcher
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class EXOPlayer(context: Context) : VideoPlayer, PlayerSurface, PlayerStateListener {

    companion object {
        private const val TAG = "EXOPlayer"
        /**
         * Seconds a getter waits for its read; when the wait expires, the getter returns its
         * initial default (0.0 or false).
         */
        private const val COUNT_DOWN_TIMEOUT = 5L
    }

    /**
     * Written only inside setAspectRatio's posted block, so a read right after setAspectRatio can
     * still return the previous mode.
     */
    private var aspectRatio : Player.AspectRatio? = null
    /**
     * Replaced by each setUrl or setUrlWithOptions inside the posted block, so an action reported
     * before that block runs uses the previous record or none.
     */
    private var monitor: aj? = null
    /**
     * Copy-on-write lists let listeners be added or removed from any thread while another thread
     * iterates them.
     */
    private val playerStateListeners = CopyOnWriteArrayList<PlayerStateListener>()
    private val playerEventListeners = CopyOnWriteArrayList<PlayerEventListener>()
    /**
     * Handler runs posted blocks in posting order, so setUrl followed by play executes in that
     * order on the main looper.
     */
    private val mainHandle =  Handler(Looper.getMainLooper())

    /**
     * Supplies exactly two renderers: a cs built with the audio listener and a gr built with the
     * video listener.
     */
    private val renderersFactory: eo = eo { handler, videoListener, audioListener, textOutput, metadataOutput ->
        val cvs: Array<cv> = arrayOf(
            cs(
                context,
                fa.a,
                handler,
                audioListener,
                g0.a
            ),
            gr(context, fa.a, handler, videoListener)
        )
        cvs
    }

    /**
     * The extractor lambda returns a one-element array holding hg(0).
     */
    private val mediaSourceFactory : hb = hb(context, {
        arrayOf(hg(0))
    })

    val exoPlayer: dt

    init {
        // This object is added to playerStateListeners before the dispatcher is built over that
        // list, so onPlayerStateChanged below is among the receivers.
        exoPlayer = dt.b(context, renderersFactory, mediaSourceFactory).a().apply {
            playerStateListeners.add(this@EXOPlayer)
            val listener = PlayerEventDispatcher(playerStateListeners)
            b(listener)
        }
    }

    override fun getCurrentVolume(): Float {
        // Runs on the caller's thread, unlike the other getters, which go through runForResult.
        val player = exoPlayer as ei
        player.d()
        return player.N
    }

    override fun onPlayerStateChanged(
        state: Int,
        subState: Int,
        msg: String?
    ) {
        // Only states 1 to 5 produce a report, and each needs a non-null monitor; any other value
        // is ignored.
        when (state) {
            2 -> monitor?.let {
                PlayerMonitor.reportPlaying("exoplayer", it.a_4)
            }
            3 -> monitor?.let {
                PlayerMonitor.reportPaused("exoplayer", it.a_4)
            }
            4 -> monitor?.let {
                PlayerMonitor.reportCompletion("exoplayer", it.a_4)
            }
            5 -> monitor?.let {
                PlayerMonitor.reportError("exoplayer", it.c, it.a_4, subState, msg)
            }
            1 -> monitor?.let {
                // The prepare time is the current time minus it.b, e.g. a b of 1000 read at 1750
                // reports 750; the four trailing zeros are passed as fixed values.
                PlayerMonitor.reportPrepared("exoplayer", it.c, it.a_4, System.currentTimeMillis() - it.b, 0, 0, 0, 0)
            }
        }
    }

    override fun pause() {
        monitor?.let { PlayerMonitor.reportActionPause("exoplayer", it.a_4) }
        runInMain {
            val player = exoPlayer as ei
            player.d()
            val manager = player.u
            player.d()
            // Pause passes 1 and false where play's else branch passes a computed value and true.
            player.a(manager.a(player.T.f, false), 1, false)
        }
    }

    override fun play() {
        monitor?.let { PlayerMonitor.reportActionPlay("exoplayer", it.a_4) }
        runInMain {
            run {
                val player = exoPlayer as ei
                player.d()
                // On state 4, nothing happens if the timeline is empty or its window yields no g
                // value.
                if (player.T.f == 4) {
                    // playback ended: prepare the current item again and seek to the last window
                    val timeline = player.p()
                    val playBack = if (timeline.c()) null else timeline.a(player.i(), player.W, 0L).g
                    playBack?.apply {
                        (exoPlayer as jc).a(this)
                        // The index is the timeline's count minus one, e.g. 3 entries give index
                        // 2.
                        val lastIndex = (exoPlayer as ei).p().a() - 1
                        // -9223372036854775807L marks an unset time
                        (exoPlayer as ei).a(lastIndex, -9223372036854775807L)
                    }
                } else {
                    player.d()
                    val manager = player.u
                    player.d()
                    val command = manager.a(player.T.f, true)
                    // The second argument is 1 when the command is 1 and 2 for every other
                    // command.
                    player.a(command, if (command != 1) 2 else 1, true)
                }
            }
        }
    }

    override fun stop() {
        monitor?.let { PlayerMonitor.reportActionStop("exoplayer", it.a_4) }
        runInMain {
            val player = exoPlayer as ei
            player.d()
            player.d()
            player.u.a(1, player.f())
            player.a(null as de?)
            al.b
            bd.c
        }
    }

    private fun getRealUrl(url: String?): String? {
        var realUrl: String? = null
        url?.let { realUrl = if (it.startsWith("jar:file://")) it.replace("jar:file://", "asset://") else it }
        return realUrl
    }

    private fun runInMain(action: () -> Unit) {
        // Posts even when already on the main thread, so the action never runs inside the call.
        mainHandle.post({ action.invoke() })
    }

    /**
     * A getter's read: on the main thread it runs at once, since waiting there for a posted read
     * would stall the thread for the whole timeout (the floating player reads time and duration
     * there); from any other thread it is posted.
     */
    private fun runForResult(action: () -> Unit) {
        // On the main thread the action counts the latch down before the caller reaches await, so
        // await returns at once.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else runInMain(action)
    }

    override fun addPlayerEventListener(listener: PlayerEventListener) {
        playerEventListeners.add(listener)
    }

    override fun addPlayerStateListener(listener: PlayerStateListener) {
        playerStateListeners.add(listener)
    }

    override fun forceDraw() {
        super.forceDraw()
    }

    override fun getAspectRatio(): Player.AspectRatio? {
        return aspectRatio
    }

    override fun getBehaviour(): Player {
        return this
    }

    override fun getDuration(): Double {
        // Stays 0.0 if the posted read has not finished within the timeout.
        var durationMs = 0.0
        // The block runs on the main looper. The latch also publishes durationMs to the waiting
        // thread.
        val countDownLatch = CountDownLatch(1)
        runForResult {
            run {
                val player = exoPlayer as ei
                player.d()
                // -9223372036854775807L marks an unset time
                var duration = -9223372036854775807L
                // When player.l() is true, the value comes from group.f indexed by id.c and stays
                // the unset marker if group.c is -1; ad.a is applied in both branches.
                if (player.l()) {
                    val info = player.T
                    val id = info.c
                    info.b.a(id.a, player.l)
                    val period = player.l
                    val group = period.h.a(id.b)
                    if (group.c != -1) {
                        duration = group.f[id.c]
                    }
                    duration = ad.a(duration)
                } else {
                    // With an empty timeline the unset marker is kept and the duration is
                    // reported as 0.0.
                    val timeline = player.p()
                    if (!timeline.c()) {
                        duration = ad.a(timeline.a(player.i(), player.W, 0L).r)
                    }
                }
                // Dividing by 1000.0 matches the scale seekTo uses, e.g. 90000 gives 90.0.
                durationMs = if (duration == -9223372036854775807L) 0.0 else duration / 1000.0
                countDownLatch.countDown()
            }
        }

        try {
            // On timeout the block may still run later, but its write arrives after the value has
            // been returned and is lost.
            val awaited = countDownLatch.await(COUNT_DOWN_TIMEOUT, TimeUnit.SECONDS)
            if (!awaited) Log.e(TAG, "getDuration: timeout.")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return durationMs
    }

    override fun getTime(): Double {
        var time = 0L
        val countDownLatch = CountDownLatch(1)
        runForResult {
            run {
                time = (exoPlayer as ei).j()
                countDownLatch.countDown()
            }
        }
        try {
            val awaited = countDownLatch.await(COUNT_DOWN_TIMEOUT, TimeUnit.SECONDS)
            if (!awaited) Log.e(TAG, "getTime: timeout.")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reverses seekTo's scaling, e.g. 12500 gives 12.5.
        return time / 1000.0
    }

    override fun isPlaying(): Boolean {
        var isPlaying = false
        val countDownLatch = CountDownLatch(1)
        runForResult {
            run {
                val player = exoPlayer as ei
                player.d()
                // True only when T.f is 3, player.f() is true and T.n is 0; otherwise false, which
                // is also the result on timeout.
                isPlaying = if (player.T.f == 3 && player.f()) {
                    player.d()
                    player.T.n == 0
                } else {
                    false
                }
                countDownLatch.countDown()
            }
        }
        try {
            val awaited = countDownLatch.await(COUNT_DOWN_TIMEOUT, TimeUnit.SECONDS)
            if (!awaited) Log.e(TAG, "isPlaying: timeout.")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return isPlaying
    }

    override fun onLoadStateChanged(loadState: Int) {
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
    }

    override fun release() {
        // Posted like the other commands, so blocks posted earlier still run before it.
        runInMain { (exoPlayer as ei).g() }
    }

    override fun removePlayerEventListener(listener: PlayerEventListener) {
        playerEventListeners.remove(listener)
    }

    override fun removePlayerStateListener(listener: PlayerStateListener) {
        playerStateListeners.remove(listener)
    }

    override fun seekTo(sec: Double) {
        runInMain {
            // toLong truncates, e.g. 12.3456 seconds becomes 12345.
            val position = (sec * 1000).toLong()
            val player = exoPlayer as ei
            player.a(player.i(), position)
        }
    }

    override fun setAspectRatio(mode: Player.AspectRatio) {
        runInMain {
            run {
                when (mode) {
                    Player.AspectRatio.FitInside -> {
                        val player = exoPlayer as ei
                        // FitInside stores 1 and FitOutside stores 2 in player.K, and each passes
                        // the same value to player.a(2, 4, mode).
                        val scalingMode = 1
                        player.d()
                        player.K = scalingMode
                        player.a(2, 4, scalingMode)
                    }
                    Player.AspectRatio.FitOutside -> {
                        val player = exoPlayer as ei
                        val scalingMode = 2
                        player.d()
                        player.K = scalingMode
                        player.a(2, 4, scalingMode)
                    }
                    else -> {
                    }
                }
                // Every other mode leaves the player unchanged but is still recorded here.
                aspectRatio = mode
            }
        }
    }

    override fun setData(source: DataSource) {
    }

    override fun setLoop(loop: Boolean) {
        // true maps to 1 and false to 0.
        runInMain { (exoPlayer as ei).a(if (loop) 1 else 0) }
    }

    override fun setSpeed(speed: Double) {
        runInMain {
            val rate = speed.toFloat()
            val player = exoPlayer as ei
            player.d()
            val current = player.T.o
            // Only the rate changes; the second field is copied from the current parameters, e.g.
            // speed 1.5 keeps it and sets 1.5f.
            val parameters = fr(rate, current.c)
            player.d()
            // An unchanged rate leaves the player untouched, so player.A is not incremented.
            if (player.T.o != parameters) {
                val info = player.T
                // Copies every field of T except the parameters slot, which takes the new value.
                val updated = fc(
                    info.b, info.c, info.d, info.e, info.f, info.g, info.h, info.i, info.j, info.k, info.l, info.m,
                    info.n, parameters, info.r, info.s, info.t, info.p, info.q
                )
                player.A++
                player.i.h.a(4, parameters).a()
                player.a(updated, 0, 1, false, false, 5, -9223372036854775807L, -1)
            }
        }
    }

    override fun setSurface(surface: Surface?) {
        runInMain {
            run {
                val player = exoPlayer as ei
                player.d()
                player.a(surface)
                // A null surface passes 0 for both values, any surface passes -1 for both.
                val size = if (surface == null) 0 else -1
                player.a(size, size)
            }
        }
    }

    override fun setUrl(url: String?) {
        runInMain {
            run {
                getRealUrl(url)?.apply {
                    // The monitor is keyed by the url as given, not the rewritten one.
                    monitor = aj(url)
                    (exoPlayer as jc).a(iv.a(this))
                    (exoPlayer as ei).e()
                }
            }
        }
    }

    override fun setUrlWithOptions(url: String?, playOptions: PlaybackOptions) {
        runInMain {
            getRealUrl(url)?.apply {
                // Same steps as setUrl; playOptions is not read.
                monitor = aj(url)
                (exoPlayer as jc).a(iv.a(this))
                (exoPlayer as ei).e()
            }
        }
    }

    override fun setVolume(volume: Float) {
        // The volume is passed through unchanged and not clamped here.
        runInMain { (exoPlayer as ei).a(volume) }
    }
}
