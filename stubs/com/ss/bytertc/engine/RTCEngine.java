/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves;
 * its voice servers and the device's audio cannot be had). One engine per process makes game
 * rooms and calls its handlers back on the main thread: a room's state when it is joined or left,
 * the microphone's capture state, and, every report interval while a room is joined, the local
 * stream's audio properties (volume 0: no microphone is captured here). Volumes, scenarios,
 * profiles, voice effects and audio processors are kept; with no other user in a room, no
 * remote audio or stream sync info arrives.
 */
package com.ss.bytertc.engine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.AudioProcessorMethod;
import com.ss.bytertc.engine.data.AudioPropertiesConfig;
import com.ss.bytertc.engine.data.AudioPropertiesInfo;
import com.ss.bytertc.engine.data.EngineConfig;
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.StreamSyncInfoConfig;
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler;
import com.ss.bytertc.engine.type.AudioProfileType;
import com.ss.bytertc.engine.type.AudioScenarioType;
import com.ss.bytertc.engine.type.VoiceChangerType;
import com.ss.bytertc.engine.type.VoiceReverbType;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RTCEngine {
    private static final String TAG = "RTCEngine";
    private static RTCEngine instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, IGameRoom> rooms = new HashMap<>();
    private final EngineConfig config;
    private final IRTCEngineEventHandler handler;
    private int reportInterval;
    private IAudioFrameProcessor processor;
    private final Runnable report = this::reportLocalAudio;

    private RTCEngine(EngineConfig config, IRTCEngineEventHandler handler) {
        this.config = config;
        this.handler = handler;
    }

    public static synchronized RTCEngine createRTCEngine(EngineConfig config, IRTCEngineEventHandler handler) {
        if (instance == null) {
            instance = new RTCEngine(config, handler);
            Log.i(TAG, "engine created for app " + config.appID);
        }
        return instance;
    }

    public static synchronized void destroyRTCEngine() {
        if (instance != null) {
            instance.main.removeCallbacks(instance.report);
            instance.rooms.clear();
            instance = null;
        }
    }

    void post(Runnable runnable) {
        main.post(runnable);
    }

    synchronized void removeRoom(String roomId) {
        rooms.remove(roomId);
    }

    void captureChanged(String roomId, String userId, boolean started) {
        post(() -> {
            if (started) {
                handler.onUserStartAudioCapture(roomId, userId);
            } else {
                handler.onUserStopAudioCapture(roomId, userId);
            }
        });
    }

    public int setRuntimeParameters(JSONObject parameters) {
        Log.i(TAG, "runtime parameters " + parameters);
        return 0;
    }

    public synchronized void enableAudioPropertiesReport(AudioPropertiesConfig propertiesConfig) {
        reportInterval = propertiesConfig.interval;
        main.removeCallbacks(report);
        if (reportInterval > 0) {
            main.postDelayed(report, reportInterval);
        }
    }

    private void reportLocalAudio() {
        String uid = null;
        synchronized (this) {
            for (IGameRoom room : rooms.values()) {
                if (room.isJoined()) {
                    uid = room.getUserId();
                }
            }
            if (reportInterval > 0) {
                main.postDelayed(report, reportInterval);
            }
        }
        if (uid != null) {
            handler.onLocalAudioPropertiesReport(new LocalAudioPropertiesInfo[]{
                    new LocalAudioPropertiesInfo(StreamIndex.STREAM_INDEX_MAIN, new AudioPropertiesInfo(0))});
        }
    }

    public synchronized IGameRoom createGameRoom(String roomId, GameRoomConfig roomConfig) {
        IGameRoom room = new IGameRoom(this, roomId);
        rooms.put(roomId, room);
        return room;
    }

    /**
     * The volume is only range-checked here and then dropped, so nothing gets louder or quieter,
     * while the SDK applies it to capture or playback.
     */
    public int setCaptureVolume(StreamIndex index, int volume) {
        return volume >= 0 && volume <= 400 ? 0 : -1;
    }

    public int setPlaybackVolume(int volume) {
        return volume >= 0 && volume <= 400 ? 0 : -1;
    }

    public int setRemoteAudioPlaybackVolume(RemoteStreamKey streamKey, int volume) {
        return volume >= 0 && volume <= 400 ? 0 : -1;
    }

    public void setAudioScenario(AudioScenarioType type) {
        Log.i(TAG, "audio scenario " + type);
    }

    public void setAudioProfile(AudioProfileType type) {
        Log.i(TAG, "audio profile " + type);
    }

    /**
     * The voice changer, reverb, scenario and profile are only logged in this stub, while the SDK
     * applies them to the audio.
     */
    public void setVoiceChangerType(VoiceChangerType type) {
        Log.i(TAG, "voice changer " + type);
    }

    public void setVoiceReverbType(VoiceReverbType type) {
        Log.i(TAG, "voice reverb " + type);
    }

    /**
     * Nothing is sent here: a joined room only makes the call return the data's length, while the
     * SDK sends the data along with the audio stream.
     */
    public synchronized int sendStreamSyncInfo(byte[] data, StreamSyncInfoConfig syncConfig) {
        for (IGameRoom room : rooms.values()) {
            if (room.isJoined()) {
                return data.length;
            }
        }
        return -1;
    }

    public void registerAudioProcessor(IAudioFrameProcessor audioProcessor) {
        processor = audioProcessor;
    }

    /**
     * Enabling only logs here, so the registered processor never gets a frame, while the SDK hands
     * it each audio frame of the enabled kind.
     */
    public int enableAudioProcessor(AudioProcessorMethod method, AudioFormat format) {
        Log.i(TAG, "audio processor " + method + " " + format.sampleRate + " " + format.channel);
        return 0;
    }

    public int disableAudioProcessor(AudioProcessorMethod method) {
        return 0;
    }
}
