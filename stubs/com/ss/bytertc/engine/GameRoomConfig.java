/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * a room's kind and scene. See RTCEngine.
 */
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.type.GameRoomType;
import com.ss.bytertc.engine.type.GameSceneType;

public class GameRoomConfig {
    public final GameRoomType roomType;
    public final GameSceneType sceneType;

    public GameRoomConfig(GameRoomType roomType, GameSceneType sceneType) {
        this.roomType = roomType;
        this.sceneType = sceneType;
    }
}
