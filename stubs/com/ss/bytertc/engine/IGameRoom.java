/*
 * Stand-in for the RTC engine SDK's game room (see RTCEngine): joining with a token enters the
 * room (an empty token is refused), the microphone's capture state goes to the engine's handler,
 * and leaving reports the time spent in the room. There is no voice server, so no other user
 * ever joins.
 */
package com.ss.bytertc.engine;

import android.os.SystemClock;
import android.text.TextUtils;

import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RoomState;
import com.ss.bytertc.engine.type.RoomStateChangeReason;

public class IGameRoom {
    private final RTCEngine engine;
    private final String roomId;
    private final IRangeAudio rangeAudio = new IRangeAudio();
    private volatile IRTCRoomEventHandler handler;
    private volatile String userId;
    private volatile String token;
    private volatile long joinedAt = -1;

    IGameRoom(RTCEngine engine, String roomId) {
        this.engine = engine;
        this.roomId = roomId;
    }

    public IRangeAudio getRangeAudio() {
        return rangeAudio;
    }

    public void setRTCRoomEventHandler(IRTCRoomEventHandler roomHandler) {
        handler = roomHandler;
    }

    boolean isJoined() {
        return joinedAt >= 0;
    }

    String getUserId() {
        return userId;
    }

    /**
     * Any non-empty token is accepted here without the server check that the SDK makes, and 0 is
     * returned even when the token is empty.
     */
    public int joinRoom(String roomToken, UserInfo user) {
        userId = user.getUid();
        token = roomToken;
        boolean ok = !TextUtils.isEmpty(roomToken);
        if (ok) {
            joinedAt = SystemClock.elapsedRealtime();
        }
        engine.post(() -> {
            IRTCRoomEventHandler h = handler;
            if (h != null) {
                h.onRoomStateChangedWithReason(roomId, userId, ok ? RoomState.JOINED : RoomState.JOIN_FAILED,
                        ok ? RoomStateChangeReason.JOIN_ROOM_SUCCESS : RoomStateChangeReason.INVALID_TOKEN);
            }
        });
        return 0;
    }

    public int leaveRoom() {
        if (!isJoined()) {
            return -1;
        }
        int seconds = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        joinedAt = -1;
        engine.post(() -> {
            IRTCRoomEventHandler h = handler;
            if (h != null) {
                h.onLeaveRoom(new RTCRoomStats(seconds));
            }
        });
        return 0;
    }

    public int updateToken(String roomToken) {
        token = roomToken;
        return 0;
    }

    public int enableMicrophone(boolean enable) {
        if (isJoined()) {
            engine.captureChanged(roomId, userId, enable);
        }
        return 0;
    }

    /**
     * Like the speakerphone and receive switches below, this changes no audio in this stub and
     * only returns 0 when joined or -1 otherwise, while the SDK starts or stops sending.
     */
    public int enableAudioSend(boolean enable) {
        return isJoined() ? 0 : -1;
    }

    public int enableSpeakerphone(boolean enable) {
        return isJoined() ? 0 : -1;
    }

    public int enableAudioReceive(String remoteUserId, boolean enable) {
        return isJoined() ? 0 : -1;
    }

    public void destroy() {
        joinedAt = -1;
        handler = null;
        engine.removeRoom(roomId);
    }
}
