/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * range audio in a room: whether it is on, the hearing range and the user's position. See RTCEngine.
 */
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.data.Position;
import com.ss.bytertc.engine.data.ReceiveRange;

public class IRangeAudio {
    private volatile boolean enabled;
    private volatile ReceiveRange range;
    private volatile Position position;

    public void enableRangeAudio(boolean enable) {
        enabled = enable;
    }

    public int updateReceiveRange(ReceiveRange receiveRange) {
        range = receiveRange;
        return 0;
    }

    public int updatePosition(Position pos) {
        position = pos;
        return 0;
    }
}
