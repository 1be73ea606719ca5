/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * an audio setting, by its id (its position; an unknown id gives the first). See RTCEngine.
 */
package com.ss.bytertc.engine.type;

public enum VoiceReverbType {
    VOICE_REVERB_ORIGINAL, VOICE_REVERB_ECHO, VOICE_REVERB_CONCERT, VOICE_REVERB_ETHEREAL, VOICE_REVERB_KTV, VOICE_REVERB_STUDIO;

    public static VoiceReverbType fromId(int id) {
        VoiceReverbType[] values = values();
        return id >= 0 && id < values.length ? values[id] : values[0];
    }
}
