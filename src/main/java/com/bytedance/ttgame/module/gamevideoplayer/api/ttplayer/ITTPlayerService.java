package com.bytedance.ttgame.module.gamevideoplayer.api.ttplayer;

import com.bytedance.ttgame.framework.module.spi.IModuleApi;

/**
 * Declared in Java so that Kotlin callers read playerClass and preloadServiceClass as properties.
 */
public interface ITTPlayerService extends IModuleApi {
    Class<?> getPlayerClass();
    /**
     * The preload service class is a second Class, returned separately from the player class.
     */
    Class<?> getPreloadServiceClass();
}
