/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * the distances over which range audio is heard. See RTCEngine.
 */
package com.ss.bytertc.engine.data;

public class ReceiveRange {
    public final int min;
    public final int max;

    public ReceiveRange(int min, int max) {
        this.min = min;
        this.max = max;
    }
}
