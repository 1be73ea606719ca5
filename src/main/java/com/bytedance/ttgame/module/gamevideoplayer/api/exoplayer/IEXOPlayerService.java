package com.bytedance.ttgame.module.gamevideoplayer.api.exoplayer;

import com.bytedance.ttgame.framework.module.spi.IModuleApi;

/**
 * Declared in Java so that Kotlin callers read service.playerClass as a property.
 */
public interface IEXOPlayerService extends IModuleApi {
    /**
     * Returns a Class, not an instance; creating the player is left to the caller.
     */
    Class<?> getPlayerClass();
}
