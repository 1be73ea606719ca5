/*
 * Hands out floating video players: each creation is wrapped between an enter report and an exit
 * report to this service's ModuleApiMonitor, which receives the module tag, interface,
 * implementation, method name, parameter types and return type as plain strings.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer

import android.app.Activity

import com.bytedance.ttgame.module.apimonitor.ModuleApiMonitor
import com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.IFloatingPlayer
import com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.INativePlayerService

import gsdk.impl.gamevideoplayer.nativeplayer.FloatingVideoPlayer

class NativePlayerService : INativePlayerService {

    @JvmField
    val moduleApiMonitor = ModuleApiMonitor()

    override fun createFloatingPlayer(
        playerId: Int,
        activity: Activity,
        startX: Int,
        startY: Int,
        initWidth: Int,
        initHeight: Int
    ): IFloatingPlayer {
        // These strings must stay identical to those in the exit call below so that both reports
        // describe the same method; if the FloatingVideoPlayer constructor throws, the exit report
        // is never made.
        moduleApiMonitor.onApiEnter(
            "gamevideoplayer:impl:nativeplayer",
            "com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.INativePlayerService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer.NativePlayerService",
            "createFloatingPlayer", arrayOf("int", "android.app.Activity", "int", "int", "int", "int"),
            "com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.IFloatingPlayer"
        )
        // The activity, start position and initial size go straight to the player.
        val player: IFloatingPlayer = FloatingVideoPlayer(activity, startX, startY, initWidth, initHeight)
        moduleApiMonitor.onApiExit(
            "gamevideoplayer:impl:nativeplayer",
            "com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.INativePlayerService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer.NativePlayerService",
            "createFloatingPlayer", arrayOf("int", "android.app.Activity", "int", "int", "int", "int"),
            "com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.IFloatingPlayer"
        )
        return player
    }
}
