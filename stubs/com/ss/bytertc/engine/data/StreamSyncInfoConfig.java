/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * how stream sync info is sent. See RTCEngine.
 */
package com.ss.bytertc.engine.data;

public class StreamSyncInfoConfig {
    /** The stream that carries the info. */
    public enum SyncInfoStreamType { SYNC_INFO_STREAM_TYPE_AUDIO }

    public final StreamIndex streamIndex;
    public final int repeatCount;
    public final SyncInfoStreamType streamType;

    public StreamSyncInfoConfig(StreamIndex streamIndex, int repeatCount, SyncInfoStreamType streamType) {
        this.streamIndex = streamIndex;
        this.repeatCount = repeatCount;
        this.streamType = streamType;
    }
}
