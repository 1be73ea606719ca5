/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * one frame of PCM audio handed to an audio processor. See RTCEngine.
 */
package com.ss.bytertc.engine.utils;

import java.nio.ByteBuffer;

public interface IAudioFrame {
    ByteBuffer getDataBuffer();
}
