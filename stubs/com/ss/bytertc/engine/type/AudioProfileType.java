/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * an audio setting, by its id (its position; an unknown id gives the first). See RTCEngine.
 */
package com.ss.bytertc.engine.type;

public enum AudioProfileType {
    AUDIO_PROFILE_DEFAULT, AUDIO_PROFILE_FLUENT, AUDIO_PROFILE_STANDARD, AUDIO_PROFILE_HD;

    public static AudioProfileType fromId(int id) {
        AudioProfileType[] values = values();
        return id >= 0 && id < values.length ? values[id] : values[0];
    }
}
