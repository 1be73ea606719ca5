/*
 * Stand-in for the game-turbo client's callback (see GameTurbo): what the service reports.
 */
package com.bytedance.frameworks.gpm.gameturbo;

public abstract class GameTurboCallback {
    public abstract void onSuccess(boolean success);

    public abstract void notifyTemperature(String temperature);

    public abstract void notifyFrequency(int gameturboFrequency, int originFrequency);
}
