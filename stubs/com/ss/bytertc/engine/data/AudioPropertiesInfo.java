/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * one stream's audio properties. See RTCEngine.
 */
package com.ss.bytertc.engine.data;

public class AudioPropertiesInfo {
    /** Linear volume, 0 to 255. */
    public int linearVolume;

    public AudioPropertiesInfo(int linearVolume) {
        this.linearVolume = linearVolume;
    }
}
