/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * an audio setting, by its id (its position; an unknown id gives the first). See RTCEngine.
 */
package com.ss.bytertc.engine.type;

public enum VoiceChangerType {
    VOICE_CHANGER_ORIGINAL, VOICE_CHANGER_GIANT, VOICE_CHANGER_CHIPMUNK, VOICE_CHANGER_MINIONST, VOICE_CHANGER_VIBRATO, VOICE_CHANGER_ROBOT;

    public static VoiceChangerType fromId(int id) {
        VoiceChangerType[] values = values();
        return id >= 0 && id < values.length ? values[id] : values[0];
    }
}
