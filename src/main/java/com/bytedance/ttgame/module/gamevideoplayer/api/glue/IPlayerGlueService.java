package com.bytedance.ttgame.module.gamevideoplayer.api.glue;

import com.bytedance.ttgame.framework.module.spi.IModuleApi;

/**
 * Declared in Java so that Kotlin callers read its getters as properties (service.injectContainer,
 * service.gameInfo), and the getters may return null until the host has set the values.
 */
public interface IPlayerGlueService extends IModuleApi {
    void setInjectContainer(IPlayerInjectContainer injectContainer);
    IPlayerInjectContainer getInjectContainer();
    /**
     * Setting the provider does more than store it: PlayerGlueService also pushes it into the
     * player GlobalConfig.
     */
    void setParamsProvider(IParamsProvider paramsProvider);
    IParamsProvider getParamsProvider();
    IGameInfo getGameInfo();
}
