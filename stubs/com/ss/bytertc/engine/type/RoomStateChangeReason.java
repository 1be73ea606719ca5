/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * why a room's state changed. See RTCEngine.
 */
package com.ss.bytertc.engine.type;

public enum RoomStateChangeReason {
    JOIN_ROOM_SUCCESS(0), INVALID_TOKEN(1), LEAVE_ROOM(2), DUPLICATE_LOGIN(3);

    private final int value;

    RoomStateChangeReason(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
