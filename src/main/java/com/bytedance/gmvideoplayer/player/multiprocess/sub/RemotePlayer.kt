/*
 * Serves a player over a binder stub in a separate process by building a PlayerSurface from a
 * class name and routing most work onto the main thread. Construction, surface changes, queued
 * behaviour actions and pause all go through one main-looper handler, so they run in the order
 * they were issued. isPlayerInit gates the direct reads of frames, media info and the behaviour,
 * which give null until the posted construction has run.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.sub

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.bytedance.gmvideoplayer.player.base.api.DemandPlayerBehaviour
import com.bytedance.gmvideoplayer.player.base.api.FrameBuffer
import com.bytedance.gmvideoplayer.player.base.api.FrameBufferProvider
import com.bytedance.gmvideoplayer.player.base.api.FrameProvider
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.bytedance.gmvideoplayer.player.multiprocess.DemandPlayerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.IDemandPlayerBehaviourWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.utils.ProcessCleaner

class RemotePlayer(context: Context,
                   className: String) : DemandPlayerWrapper.Stub() {

    private val handler = Handler(Looper.getMainLooper())
    private var player: PlayerSurface? = null
    private var isPlayerInit = false

    /**
     * The first lambda queues an action on the main thread and drops it if the player is null by
     * then; the second returns the behaviour at once, or null before init or after pause clears
     * the player.
     */
    private val behaviourHolder = RemotePlayerProxy2({ action ->
        handler.post {
            player?.let {
                action.invoke(it.behaviour as DemandPlayerBehaviour)
            }
        }
    }, {
        if (isPlayerInit) player?.behaviour as DemandPlayerBehaviour? else null
    })


    init {
        //是否可以预创建？
        handler.post {
            // className must name a PlayerSurface with a public (Context) constructor; otherwise
            // this throws on the main thread.
            val clazz = Class.forName(className)
            val constructor = clazz.getConstructor(Context::class.java).newInstance(context)
            player = constructor as PlayerSurface
            isPlayerInit = true
        }
    }

    override fun getPlayer(): IDemandPlayerBehaviourWrapper {
        return behaviourHolder
    }

    override fun setSurface(surface: Surface?) {
        handler.post {
            player?.setSurface(surface)
        }
    }

    override fun getCurrentFrame(): Bitmap? {
        // Runs on the calling thread; returns null when the player does not implement
        // FrameProvider.
        if (isPlayerInit && player is FrameProvider) {
            return (player as FrameProvider).getFrame()
        }
        return null
    }

    override fun getMediaInfo(asJson: Boolean): FrameBuffer? {
        if (isPlayerInit && player is FrameBufferProvider) {
            return (player as FrameBufferProvider).getFrameBuffer(asJson)
        }
        return null
    }

    override fun start() {
        if (isPlayerInit) {
            // Called directly on the calling thread, not posted.
            player?.behaviour?.forceDraw()
        }
    }

    override fun pause() {
        // Releases and drops the player; later posted calls become no-ops through the null checks,
        // while isPlayerInit stays true.
        handler.post {
            player?.release()
            player = null
        }
    }

    override fun release() {
        ProcessCleaner.cleanup()
    }

}
