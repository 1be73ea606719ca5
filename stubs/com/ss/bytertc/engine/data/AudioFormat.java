/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * the format that an audio processor gets. See RTCEngine.
 */
package com.ss.bytertc.engine.data;

public class AudioFormat {
    public final AudioSampleRate sampleRate;
    public final AudioChannel channel;

    public AudioFormat(AudioSampleRate sampleRate, AudioChannel channel) {
        this.sampleRate = sampleRate;
        this.channel = channel;
    }
}
