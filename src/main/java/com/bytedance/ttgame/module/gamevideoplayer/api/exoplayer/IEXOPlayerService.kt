package com.bytedance.ttgame.module.gamevideoplayer.api.exoplayer

import com.bytedance.ttgame.framework.module.spi.IModuleApi

interface IEXOPlayerService : IModuleApi{
    /**
     * Returns a Class, not an instance; creating the player is left to the caller.
     */
    fun getPlayerClass(): Class<*>
}
