/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * a room's events; the host overrides those it wants. See RTCEngine.
 */
package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.type.NetworkQualityStats;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RoomState;
import com.ss.bytertc.engine.type.RoomStateChangeReason;

public abstract class IRTCRoomEventHandler {
    public void onRoomStateChangedWithReason(String roomId, String userId, RoomState state, RoomStateChangeReason reason) {
    }

    public void onLeaveRoom(RTCRoomStats stats) {
    }

    public void onUserJoined(UserInfo userInfo) {
    }

    public void onUserLeave(String userId, int reason) {
    }

    public void onNetworkQuality(NetworkQualityStats localQuality, NetworkQualityStats[] remoteQualities) {
    }
}
