/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * the playback route. See RTCEngine.
 */
package com.ss.bytertc.engine.data;

public enum AudioRoute {
    AUDIO_ROUTE_DEFAULT(-1), AUDIO_ROUTE_HEADSET(1), AUDIO_ROUTE_EARPIECE(2), AUDIO_ROUTE_SPEAKERPHONE(3);

    private final int value;

    AudioRoute(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
