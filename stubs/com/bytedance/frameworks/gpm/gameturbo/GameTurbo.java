/*
 * Stand-in for the vendor game-turbo service's client (a device service that no registry serves):
 * this device has no game-turbo service, so a registered callback is told at once that
 * registration failed, and no frequency or temperature is ever reported.
 */
package com.bytedance.frameworks.gpm.gameturbo;

public class GameTurbo {
    private static final GameTurbo INSTANCE = new GameTurbo();

    public static GameTurbo getInstance() {
        return INSTANCE;
    }

    public void registerCallback(GameTurboCallback callback) {
        if (callback != null) {
            callback.onSuccess(false);
        }
    }
}
