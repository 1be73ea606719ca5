package com.bytedance.ttgame.module.gamevideoplayer.api.osplayer

import com.bytedance.ttgame.framework.module.spi.IModuleApi

interface IOSPlayerService : IModuleApi{
    /**
     * Returns a Class, not an instance; construction is left to callers.
     */
    fun getPlayerClass(): Class<*>
}
