/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * a room's statistics when it is left. See RTCEngine.
 */
package com.ss.bytertc.engine.type;

public class RTCRoomStats {
    /** Seconds in the room. */
    public final int totalDuration;

    public RTCRoomStats(int totalDuration) {
        this.totalDuration = totalDuration;
    }
}
