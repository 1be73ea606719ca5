/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * the state of a room. See RTCEngine.
 */
package com.ss.bytertc.engine.type;

public enum RoomState {
    JOINING(0), JOINED(1), JOIN_FAILED(2), LEFT(3);

    private final int value;

    RoomState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
