/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * the engine's events; the host overrides those it wants. See RTCEngine.
 */
package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.data.AudioRoute;
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo;
import com.ss.bytertc.engine.data.RemoteAudioPropertiesInfo;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.StreamSyncInfoConfig;
import com.ss.bytertc.engine.utils.LogUtil;

import org.json.JSONObject;

import java.nio.ByteBuffer;

public abstract class IRTCEngineEventHandler {
    public void onUserStartAudioCapture(String roomId, String userId) {
    }

    public void onUserStopAudioCapture(String roomId, String userId) {
    }

    public void onRemoteAudioPropertiesReport(RemoteAudioPropertiesInfo[] audioPropertiesInfo, int totalRemoteVolume) {
    }

    public void onLocalAudioPropertiesReport(LocalAudioPropertiesInfo[] audioPropertiesInfo) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onLogReport(String logType, JSONObject logContent) {
    }

    public void onWarning(int warning) {
    }

    public void onLoggerMessage(LogUtil.LogLevel level, String message, Throwable error) {
    }

    public void onAudioRouteChanged(AudioRoute route) {
    }

    public void onStreamSyncInfoReceived(RemoteStreamKey streamKey, StreamSyncInfoConfig.SyncInfoStreamType streamType, ByteBuffer data) {
    }
}
