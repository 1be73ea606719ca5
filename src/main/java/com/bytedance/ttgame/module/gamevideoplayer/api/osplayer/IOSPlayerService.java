package com.bytedance.ttgame.module.gamevideoplayer.api.osplayer;

import com.bytedance.ttgame.framework.module.spi.IModuleApi;

/**
 * Declared in Java so that Kotlin callers read service.playerClass as a property.
 */
public interface IOSPlayerService extends IModuleApi {
    /**
     * Returns a Class, not an instance; construction is left to callers.
     */
    Class<?> getPlayerClass();
}
