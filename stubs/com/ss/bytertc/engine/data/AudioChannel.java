/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * an audio channel layout. See RTCEngine.
 */
package com.ss.bytertc.engine.data;

public enum AudioChannel { AUDIO_CHANNEL_AUTO, AUDIO_CHANNEL_MONO, AUDIO_CHANNEL_STEREO }
