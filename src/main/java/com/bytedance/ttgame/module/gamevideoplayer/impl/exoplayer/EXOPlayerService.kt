/*
 * Implements the service that hands out the EXOPlayer class and reports the call to a
 * ModuleApiMonitor before and after. Both reports carry the same module id, interface,
 * implementing class, method name, empty parameter list and return type name.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.exoplayer

import com.bytedance.gmvideoplayer.player.exoplayer.EXOPlayer
import com.bytedance.ttgame.module.apimonitor.ModuleApiMonitor
import com.bytedance.ttgame.module.gamevideoplayer.api.exoplayer.IEXOPlayerService

class EXOPlayerService : IEXOPlayerService {

    @JvmField
    val moduleApiMonitor = ModuleApiMonitor()

    override fun getPlayerClass(): Class<*> {
        moduleApiMonitor.onApiEnter(
            "gamevideoplayer:impl:exoplayer",
            "com.bytedance.ttgame.module.gamevideoplayer.api.exoplayer.IEXOPlayerService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.exoplayer.EXOPlayerService",
            "getPlayerClass",
            arrayOf(), "java.lang.Class")
        // Returns the Class object itself rather than an instance, so no player is built here.
        val retValue = EXOPlayer::class.java
        moduleApiMonitor.onApiExit(
            "gamevideoplayer:impl:exoplayer",
            "com.bytedance.ttgame.module.gamevideoplayer.api.exoplayer.IEXOPlayerService",
            "com.bytedance.ttgame.module.gamevideoplayer.impl.exoplayer.EXOPlayerService",
            "getPlayerClass",
            arrayOf(), "java.lang.Class")
        return retValue
    }
}
