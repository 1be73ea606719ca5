package com.bytedance.ttgame.module.gamevideoplayer.api.glue

import com.bytedance.ttgame.framework.module.spi.IModuleApi

interface IPlayerGlueService : IModuleApi{
    fun setInjectContainer(injectContainer: IPlayerInjectContainer)
    fun getInjectContainer() : IPlayerInjectContainer
    /**
     * Setting the provider does more than store it: PlayerGlueService also pushes it into the
     * player GlobalConfig.
     */
    fun setParamsProvider(paramsProvider: IParamsProvider)
    fun getParamsProvider() : IParamsProvider
    fun getGameInfo(): IGameInfo
}
