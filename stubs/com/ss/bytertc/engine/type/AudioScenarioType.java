/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * an audio setting, by its id (its position; an unknown id gives the first). See RTCEngine.
 */
package com.ss.bytertc.engine.type;

public enum AudioScenarioType {
    AUDIO_SCENARIO_MUSIC, AUDIO_SCENARIO_HIGHQUALITY_COMMUNICATION, AUDIO_SCENARIO_COMMUNICATION, AUDIO_SCENARIO_MEDIA, AUDIO_SCENARIO_GAME_STREAMING;

    public static AudioScenarioType fromId(int id) {
        AudioScenarioType[] values = values();
        return id >= 0 && id < values.length ? values[id] : values[0];
    }
}
