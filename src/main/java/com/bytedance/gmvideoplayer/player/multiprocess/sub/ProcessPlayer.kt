/*
 * Hosts a player whose class is named at construction, creating it by reflection on the main
 * thread and exposing it through a remote-facing wrapper. Commands, surface changes and release
 * are posted to the main looper, so they run after the posted construction and in the order they
 * were posted. Reads such as frame capture and frame buffer config run on the calling thread and
 * return null until playerReady is set.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.sub

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Surface

import com.bytedance.gmvideoplayer.player.base.api.FrameBuffer
import com.bytedance.gmvideoplayer.player.base.api.FrameBufferProvider
import com.bytedance.gmvideoplayer.player.base.api.FrameProvider
import com.bytedance.gmvideoplayer.player.base.api.PlayerSurface
import com.bytedance.gmvideoplayer.player.multiprocess.CommonPlayerBehaviourWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.CommonPlayerWrapper

internal class ProcessPlayer(context: Context, className: String) : CommonPlayerWrapper.CommonPlayerWrapperStub() {

    private val mainHandler = Handler(Looper.getMainLooper())

    private var player: PlayerSurface? = null
    /**
     * Reads check this before touching player. It is not reset on release; after release the null
     * player makes those reads return null instead.
     */
    private var playerReady = false

    init {
        // 利用反射进行初始化
        mainHandler.post {
            player =
                (Class.forName(className)
                    .getConstructor(Context::class.java)
                    .newInstance(context)) as PlayerSurface
            playerReady = true
        }
    }

    private val behaviourProxy = RemotePlayerProxy({
        mainHandler.post {
            // A command that runs after release, or when the player has no behaviour, finds
            // nothing here and is dropped.
            player?.behaviour?.let { player -> it(player) }
        }
    }, {
        if (playerReady) player?.behaviour else null
    })

    override fun getCallback(): CommonPlayerBehaviourWrapper {
        return behaviourProxy
    }

    override fun setSurface(surface: Surface?) {
        mainHandler.post { player?.setSurface(surface) }
    }

    override fun captureFrame(): Bitmap? {
        return if (playerReady &&
            player is FrameProvider
        ) (player as FrameProvider).getFrame() else null
    }

    override fun getConfig(isVertical: Boolean): FrameBuffer? {
        return if (playerReady &&
            player is FrameBufferProvider
        )
            (player as FrameBufferProvider).getFrameBuffer(isVertical) else null
    }

    override fun release() {
        mainHandler.post {
            player?.release()
            player = null
        }
    }

}
