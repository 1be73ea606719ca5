/*
 * Builds a native on-demand player around the player class supplied by the TT, EXO or OS player
 * service, in that order of preference. It wraps the player in a FloatingPlayerManager attached to
 * the given activity and exposes IFloatingPlayer controls over it. Playback calls go to the
 * player's IDemandPlayerBehaviour. View switching, bounds, dismissal and release go to the
 * manager. All three are fixed in the constructor, so any instance is attached and ready once
 * built.
 */
package gsdk.impl.gamevideoplayer.nativeplayer

import android.app.Activity
import android.graphics.Rect
import android.util.Log

import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.module.gamevideoplayer.api.exoplayer.IEXOPlayerService
import com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.IFloatingPlayer
import com.bytedance.ttgame.module.gamevideoplayer.api.osplayer.IOSPlayerService
import com.bytedance.ttgame.module.gamevideoplayer.api.ttplayer.ITTPlayerService

import com.bytedance.gmvideoplayer.core.impl_native.core.DemandNativePlayer
import com.bytedance.gmvideoplayer.core.impl_native.core.NativePlayerBuilder
import com.bytedance.gmvideoplayer.core.impl_native.floating.FloatingEventReporter
import com.bytedance.gmvideoplayer.core.impl_native.floating.FloatingPlayerManager
import com.bytedance.gmvideoplayer.core.impl_native.renderer.SurfaceViewTarget
import com.bytedance.gmvideoplayer.core.impl_native.renderer.gl.PlayerSurfaceTarget
import com.bytedance.gmvideoplayer.player.base.api.IDemandPlayerBehaviour
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface

/**
 * 公共基类：持有 core + floatingPlayer + 播放控制骨架。
 */
abstract class BaseFloatingPlayer(
    activity: Activity, x: Int, y: Int, w: Int, h: Int
) : IFloatingPlayer {

    /**
     * Built once in init; it is used only to reach its player behaviour and to be handed to the
     * floating manager.
     */
    private val core: DemandNativePlayer

    /**
     * This is a plain cast, so a behaviour of any other type makes the constructor throw
     * ClassCastException.
     */
    internal val behaviour: IDemandPlayerBehaviour

    /**
     * Owns the on-screen view, created with the initial position x, y and size w, h.
     */
    internal val floatingPlayer: FloatingPlayerManager

    // loop 状态
    internal var loop: Boolean = false

    init {
        // The renderer is chosen by checking only the TT service: SurfaceViewTarget when it yields
        // a player class, PlayerSurfaceTarget otherwise, even when EXO or OS supply the class set
        // below.
        val demandBuilder = NativePlayerBuilder(activity)
            .setRenderer(
                // TT 播放器可用时用 SurfaceView 渲染，否则用 GL 渲染
                if (ModuleManager.getService(ITTPlayerService::class.java)?.playerClass != null)
                    SurfaceViewTarget()
                else
                    PlayerSurfaceTarget()
            )
            // settings["enable_floating_player_multiprocess"]
            .setMultiProcess(SettingsReader.isMultiprocessEnabled)
            .setActivity(activity)
        // 依次取 TT / EXO / OS 播放器实现类
        val playerClass = ModuleManager.getService(ITTPlayerService::class.java)?.playerClass
            ?: ModuleManager.getService(IEXOPlayerService::class.java)?.playerClass
            ?: ModuleManager.getService(IOSPlayerService::class.java)?.playerClass
        // When no service yields a class, an error is logged and the builder is still built
        // without setPlayerClass; asSubclass throws if the class is not a PlayerSurface subtype.
        if (playerClass is Class<*>) {
            demandBuilder.setPlayerClass(playerClass.asSubclass(PlayerSurface::class.java))
        } else {
            Log.e("BaseFloatingPlayer", "player class is null.")
        }
        // core must exist before behaviour and floatingPlayer, because both are read from it.
        core = demandBuilder.buildDemand()

        behaviour = core.player.behaviour as IDemandPlayerBehaviour

        floatingPlayer = FloatingPlayerManager(activity, core, x, y, w, h)

        floatingPlayer.attach(activity)
    }

    // ---- IFloatingPlayer 公共播放控制 ----
    override fun showFullscreen() { floatingPlayer.showView(1) }
    /**
     * showView takes 0 for window mode, where showFullscreen passes 1.
     */
    override fun showWindow() { floatingPlayer.showView(0) }
    override fun setUrl(url: String) {
        // The URL is also recorded as the current URL in FloatingEventReporter.
        behaviour.setUrl(url)
        FloatingEventReporter.setCurrentUrl(url)
    }

    override fun isLoop(): Boolean = loop
    /**
     * The flag is cached locally so isLoop does not query the player; it matches the player only
     * when changed through setLoop.
     */
    override fun setLoop(v: Boolean) { loop = v; behaviour.setLoop(v) }

    override fun play() { behaviour.play() }
    override fun pause() { behaviour.pause() }
    override fun release() { floatingPlayer.release() }
    override fun isPlaying(): Boolean = behaviour.isPlaying
    override fun setSpeed(v: Double) { behaviour.setSpeed(v) }
    override fun setVolume(v: Float) { behaviour.setVolume(v) }
    override fun getCurrentVolume(): Float = behaviour.currentVolume
    /**
     * Passes the Double unchanged to seekTo.
     */
    override fun seekSecond(second: Double) { behaviour.seekTo(second) }
    override fun getDuration(): Double = behaviour.duration
    override fun getTime(): Double = behaviour.time

    /**
     * Delegates entirely to updateBounds with the caller's Rect.
     */
    override fun getLocationRect(rect: Rect) {
        floatingPlayer.updateBounds(rect)
    }

    /**
     * A plain close counts as not by dismiss.
     */
    override fun close() { close(false) }

    override fun close(byDismiss: Boolean) {
        // dismissAll receives 1 when closed by dismiss and 0 otherwise.
        floatingPlayer.dismissAll(if (byDismiss) 1 else 0)
    }

    companion object
}
