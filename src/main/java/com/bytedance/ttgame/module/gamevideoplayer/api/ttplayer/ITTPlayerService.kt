package com.bytedance.ttgame.module.gamevideoplayer.api.ttplayer

import com.bytedance.ttgame.framework.module.spi.IModuleApi

interface ITTPlayerService : IModuleApi {
    fun getPlayerClass(): Class<*>
    /**
     * The preload service class is a second Class, returned separately from the player class.
     */
    fun getPreloadServiceClass(): Class<*>
}
