/*
 * Declares the callbacks a GameRTC user implements: the room events carry the room id first, and
 * the connection, engine and logger events carry none.
 */
package com.weltara.sdk.rtc;

import org.json.JSONObject;

/**
 * GameRTC's events, as it reports the engine's and the rooms' callbacks.
 */
public interface GameRTCEventHandler {
    void onJoinRoomResult(String roomId, String uid, int result, boolean rejoin, int elapsed);

    void onLeaveRoom(String roomId);

    void onUserJoined(String roomId, String userId);

    void onUserLeave(String roomId, String userId, int reason);

    void onMicrophoneEnabled(String roomId, String uid, boolean enabled);

    void onAudioSendEnabled(String roomId, String uid, boolean enabled);

    void onSpeakerphoneEnabled(String roomId, String uid, boolean enabled);

    /**
     * userIds and volumes arrive as separate arrays, and this interface does not tie their lengths
     * to each other.
     */
    void onAudioVolumeIndication(String roomId, String[] userIds, int[] volumes, int totalVolume);

    void onConnectionStateChanged(int state);

    void onNetworkQuality(String roomId, String userId, int txQuality, int rxQuality);

    void onLogReport(String type, JSONObject object);

    void onEngineWarning(int code);

    void onRoomWarning(String roomId, int code);

    void onRoomError(String roomId, int code);

    /**
     * error may be null when a message has no exception behind it; implementations should not
     * assume one.
     */
    void onLoggerMessage(int level, String message, Throwable error);

    void onAudioPlaybackDeviceChanged(int deviceType);

    void onStreamSyncInfoReceived(long elapsedTime);
}
