/*
 * Wraps an RTC engine for game voice rooms. The constructor builds the engine from a JSON app-info
 * string and forwards engine events to a GameRTCEventHandler, while joinRoom creates game rooms
 * and tracks them in mGameRooms by room ID. Room operations look the room up on the caller's
 * thread, run the SDK call later on the activity's UI thread, and return 0 without waiting. Volume
 * reports from engine callbacks are buffered in a static list under mSendLock. A self-reposting
 * runnable on a UI-thread Handler flushes that list as one batched onAudioVolumeIndication. An
 * optional playback audio processor sends frames through an AudioProcessStrategy, and its timing
 * is fed by onGetElapsedTimeSinceBattleStart and by stream sync info carrying the game time as
 * decimal text.
 */
package com.weltara.sdk.rtc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.weltara.sdk.rtc.live.AudioProcessStrategy;
import com.ss.bytertc.engine.GameRoomConfig;
import com.ss.bytertc.engine.IAudioFrameProcessor;
import com.ss.bytertc.engine.IGameRoom;
import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.AudioProcessorMethod;
import com.ss.bytertc.engine.data.AudioPropertiesConfig;
import com.ss.bytertc.engine.data.AudioRoute;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.data.EngineConfig;
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo;
import com.ss.bytertc.engine.data.Position;
import com.ss.bytertc.engine.data.ReceiveRange;
import com.ss.bytertc.engine.data.RemoteAudioPropertiesInfo;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.StreamSyncInfoConfig;
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.AudioProfileType;
import com.ss.bytertc.engine.type.AudioScenarioType;
import com.ss.bytertc.engine.type.GameRoomType;
import com.ss.bytertc.engine.type.GameSceneType;
import com.ss.bytertc.engine.type.NetworkQualityStats;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RoomState;
import com.ss.bytertc.engine.type.RoomStateChangeReason;
import com.ss.bytertc.engine.type.VoiceChangerType;
import com.ss.bytertc.engine.type.VoiceReverbType;
import com.ss.bytertc.engine.utils.IAudioFrame;
import com.ss.bytertc.engine.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class GameRTC {
    private static String TAG = "GameRTC";
    /**
     * Holds the interval passed to the last joinRoom, and it is static, so it is shared by all
     * rooms. It is also the volume loop's re-post delay in milliseconds, with 0 making the loop
     * wait 1000 ms.
     */
    private static int _audioVolumeIndicationInterval = 0;
    /**
     * Set by the audio property callbacks when entries were queued and cleared by the runnable
     * after each tick, so idle ticks send nothing.
     */
    private static boolean bSendAudioVolumeIndication = false;

    // RTC engine
    private RTCEngine rtc;

    // Game rooms
    private HashMap<String, IGameRoom> mGameRooms = new HashMap<>();

    /**
     * Static, so the static volume runnable and the room callbacks deliver to the handler of the
     * most recently constructed instance. Engine callbacks instead use the constructor's own
     * handler argument.
     */
    private static GameRTCEventHandler mHandler;

    // User ID
    private String mUserId = "";

    // Activity
    private Activity mActivity = null;

    // Audio process strategy
    private AudioProcessStrategy mAudioProcessStrategy = null;
    /**
     * Guards mAudioVolumeIndicationInfoList between the engine callbacks that append to it and the
     * runnable that copies and clears it.
     */
    private static ReentrantLock mSendLock = new ReentrantLock();
    /**
     * Holds the pending user/volume pairs since the last flush. Local entries are tagged with
     * mUserId and remote entries with the stream's user ID, and the list may hold several entries
     * for the same user.
     */
    private static ArrayList<AudioVolumeIndicationInfo> mAudioVolumeIndicationInfoList = new ArrayList<>();
    /**
     * Created on the UI thread by the first successful room creation in joinRoom. It is set to
     * null when the last room is torn down or when the engine is destroyed, which ends the loop.
     */
    private static Handler mAudioVolumeIndicationHandler;
    /**
     * Each tick that follows a report copies the queue into parallel name and volume arrays under
     * the lock, clears the queue and releases the lock. Only then does it call the handler, so the
     * callback never runs while mSendLock is held. It then schedules itself again.
     */
    private static Runnable mAudioVolumeIndicationRunnable = new Runnable() {
        @Override
        public void run() {
            if (bSendAudioVolumeIndication) {
                if (!mAudioVolumeIndicationInfoList.isEmpty()) {
                    // Create the user name list and the volume list
                    mSendLock.lock();
                    // The size is read after taking the lock, so both arrays match the list
                    // contents exactly; for example, three queued entries give arrays of length 3
                    // with matching indices.
                    int size = mAudioVolumeIndicationInfoList.size();
                    String [] userNameList = new String[size];
                    int [] volumeList = new int[size];
                    for (int i = 0; i < size; i++) {
                        final AudioVolumeIndicationInfo info = mAudioVolumeIndicationInfoList.get(i);
                        userNameList[i] = info.GetUserName();
                        volumeList[i] = info.GetVolume();
                    }
                    // Clearing before unlocking means entries appended after the copy wait for the
                    // next tick instead of being dropped.
                    mAudioVolumeIndicationInfoList.clear();
                    mSendLock.unlock();

                    // Notify that the sound volume has been changed
                    mHandler.onAudioVolumeIndication("", userNameList, volumeList, 0);
                }
                // The flag is reset even when the list was empty, for example after a room leave
                // cleared it; the next report sets it again.
                bSendAudioVolumeIndication = false;
            }

            // loop
            if (mAudioVolumeIndicationHandler != null) {
                // For example, an interval of 200 re-posts every 200 ms, and an interval of 0
                // re-posts every 1000 ms.
                mAudioVolumeIndicationHandler.postDelayed(mAudioVolumeIndicationRunnable, _audioVolumeIndicationInterval == 0 ? 1000 : _audioVolumeIndicationInterval);
            }
        }
    };

    /**
     * The context must be an Activity. If the cast fails or appInfo lacks device_id, aid,
     * app_version or app_id, the Throwable is caught and only logged, and rtc stays null. mHandler
     * is assigned before any of these steps, so it is set even on failure.
     */
    public GameRTC(Context context, String appInfo, GameRTCEventHandler handler) {
        try {
            // Save the event handler
            mHandler = handler;
            // The activity is kept for runOnUiThread, which joinRoom, every room operation and
            // destroyEngine depend on.
            mActivity = (Activity)context;

            // Convert the app info to a JSON object
            JSONObject appInfoObj = new JSONObject(appInfo);

            // Generate the RTC parameter map
            JSONObject parameters = new JSONObject();
            JSONObject common_extra_info = new JSONObject();
            // Builds the engine parameter JSON from appInfo. The common_extra_info object is
            // embedded as its string form, not as a nested object.
            parameters.put("rtc.device_id",  appInfoObj.getString("device_id"));
            parameters.put("rtc.aid", appInfoObj.getString("aid"));
            parameters.put("rtc.privacy", 1);
            common_extra_info.put("app_version", appInfoObj.getString("app_version"));
            parameters.put("rtc.common_extra_info", common_extra_info.toString());
            parameters.put("rtc.startPlaybackDeviceAsJoinRoom", false); // Don't open the playback device when joining the game room

            // Create the engine configuration
            EngineConfig engineConfig = new EngineConfig();
            engineConfig.context = context;
            engineConfig.appID = appInfoObj.getString("app_id");
            engineConfig.parameters = parameters;
            engineConfig.isGameScene = true;
            engineConfig.nativeLoadPath = "";

            // Create the rtc engine and set the event handler
            rtc = RTCEngine.createRTCEngine(engineConfig, new IRTCEngineEventHandler() {
                // Microphone on
                public void onUserStartAudioCapture(String roomId, String userId) {
                    // Engine-level callbacks forward straight to the constructor's handler
                    // argument, and they carry the SDK's own room ID.
                    handler.onMicrophoneEnabled(roomId, userId, true);
                }

                // Microphone off
                public void onUserStopAudioCapture(String roomId, String userId) {
                    handler.onMicrophoneEnabled(roomId, userId, false);
                }

                // The notification of the remote user's audio property report
                public void onRemoteAudioPropertiesReport(RemoteAudioPropertiesInfo[] audioPropertiesInfo, int totalRemoteVolume) {
                    // Each remote stream adds one entry with its user ID and linear volume. The
                    // send flag is raised only if the report held at least one entry, so an empty
                    // array triggers no flush.
                    int audioPropertiesInfoCount = audioPropertiesInfo.length;
                    for (int i = 0; i < audioPropertiesInfoCount; i++) {
                        AudioVolumeIndicationInfo info = new AudioVolumeIndicationInfo(audioPropertiesInfo[i].streamKey.getUserId(), audioPropertiesInfo[i].audioPropertiesInfo.linearVolume);
                        // The lock is taken per entry, so the runnable can drain between two
                        // entries of the same report; any entries left over go out on the next
                        // tick.
                        mSendLock.lock();
                        mAudioVolumeIndicationInfoList.add(info);
                        mSendLock.unlock();
                    }
                    if (audioPropertiesInfoCount > 0) {
                        bSendAudioVolumeIndication = true;
                    }
                }

                // The notification of the local user's audio property report
                public void onLocalAudioPropertiesReport(LocalAudioPropertiesInfo[] audioPropertiesInfo) {
                    // Only the first element of the local report is used. It is tagged with
                    // mUserId, which is the uid from the most recent joinRoom, not a per-room ID.
                    AudioVolumeIndicationInfo info = new AudioVolumeIndicationInfo(mUserId, audioPropertiesInfo[0].audioPropertiesInfo.linearVolume);
                    mSendLock.lock();
                    mAudioVolumeIndicationInfoList.add(info);
                    mSendLock.unlock();
                    bSendAudioVolumeIndication = true;
                }

                // The notification of the RTC connection state change
                public void onConnectionStateChanged(int state, int reason) {
                    // Only the state is forwarded and the reason is dropped.
                    handler.onConnectionStateChanged(state);
                }

                public void onLogReport(String engineConfig, JSONObject jsonObject) {
                    handler.onLogReport(engineConfig, jsonObject);
                }

                // The notification of the warning raised by the engine
                public void onWarning(int warning) {
                    handler.onEngineWarning(warning);
                }

                // The notification of the logger
                public void onLoggerMessage(LogUtil.LogLevel level, String message, Throwable error) {
                    // The level is passed as its enum ordinal, so the receiver's mapping depends
                    // on the declaration order of LogUtil.LogLevel.
                    handler.onLoggerMessage(level.ordinal(), message, error);
                }

                // The notification of the audio playback device change
                public void onAudioRouteChanged(AudioRoute routeId) {
                    // Forwards the route as its numeric value rather than the enum.
                    handler.onAudioPlaybackDeviceChanged(routeId.value());
                }

                // Stream sync info received
                public void onStreamSyncInfoReceived(RemoteStreamKey streamKey, StreamSyncInfoConfig.SyncInfoStreamType streamType, ByteBuffer data) {
                    // Sync info is handled only while a playback strategy exists, that is, after
                    // registerAudioProcessor and before a reset or room leave clears it. The
                    // payload is decoded with the platform default charset as decimal text; for
                    // example, the bytes of "12345" yield a gameTime of 12345.
                    if (mAudioProcessStrategy != null) {
                        // Parse the game time
                        String str = Charset.defaultCharset().decode(data).toString();
                        long gameTime = Long.parseLong(str); 
                        handler.onStreamSyncInfoReceived(gameTime);
                    }
                }
            });

            // Set the rtc runtime parameter for the mute pusher suppressed
            JSONObject runtimeParameters = new JSONObject();
            runtimeParameters.put("rtc.enable_mute_pusher", false);
            rtc.setRuntimeParameters(runtimeParameters);
        } catch (Throwable t) {
            // Any failure above is only logged and the caller gets no signal. Later calls that use
            // rtc then depend on how far construction got.
            Log.e(TAG, "GameRTC, Throwable: " + t);
        }
    }

    // Join the room
    public int joinRoom(String roomId, String uid, String token, int roomType, boolean enableSpatialAudio, boolean enableSubscribeMicrophone, int audioVolumeIndicationInterval) {
        // The interval is stored statically and sent to the engine as its report interval before
        // any room exists. A later join with a different value changes both the report rate and
        // the loop period for every room.
        _audioVolumeIndicationInterval = audioVolumeIndicationInterval;

        if (rtc != null) {
            AudioPropertiesConfig config = new AudioPropertiesConfig(audioVolumeIndicationInterval);
            rtc.enableAudioPropertiesReport(config);
        }

        // Set on the caller's thread before the UI task runs, so local volume reports that arrive
        // after this are tagged with the new uid.
        mUserId = uid;

        // Convert to the game room type
        GameRoomType gameRoomType = (roomType == 1) ? GameRoomType.WORLD : GameRoomType.TEAM;

        // Create the game room config
        GameRoomConfig gameRoomConfig = new GameRoomConfig(gameRoomType, GameSceneType.NORMAL);

        // Room type 1 maps to WORLD and any other value maps to TEAM. Room creation, handler setup
        // and the join itself all run later on the UI thread. The method returns 0 at once, so
        // success is only reported through onJoinRoomResult.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rtc != null) {
                    // If createGameRoom returns null, nothing is stored, no loop is started and no
                    // callback fires.
                    IGameRoom gameRoom = rtc.createGameRoom(roomId, gameRoomConfig);
                    if (gameRoom != null) {
                        // Enable the range audio
                        if (enableSpatialAudio)
                            gameRoom.getRangeAudio().enableRangeAudio(enableSpatialAudio);

                        // Set the RTC room event handler
                        gameRoom.setRTCRoomEventHandler(new IRTCRoomEventHandler() {
                            // The notification of the room state change
                            public void onRoomStateChangedWithReason(String sdkRoomId, String userId, RoomState roomState, RoomStateChangeReason reason) {
                                // Every state change goes to onJoinRoomResult, with
                                // DUPLICATE_LOGIN reported as the reconnect flag. JOIN_FAILED and
                                // LEFT additionally raise onRoomError with the reason's numeric
                                // value.
                                boolean reconnect = reason == RoomStateChangeReason.DUPLICATE_LOGIN;
                                mHandler.onJoinRoomResult(sdkRoomId, userId, roomState.value(), reconnect, 0);

                                if (roomState == RoomState.JOIN_FAILED) {
                                    mHandler.onRoomError(sdkRoomId, reason.value());
                                } else if (roomState == RoomState.LEFT) { // Leave the room
                                    mHandler.onRoomError(sdkRoomId, reason.value());
                                }
                            }

                            // Leave the room
                            public void onLeaveRoom(RTCRoomStats stats) {
                                // Room callbacks report the roomId captured from joinRoom, not the
                                // SDK's room ID. The teardown is posted to the UI thread, where
                                // the volume Handler and the room map are otherwise changed.
                                mHandler.onLeaveRoom(roomId);

                                // Destroy the room in the UI thread
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Detaches this room's handler, destroys the room and
                                        // removes it from the map under the map's lock, so
                                        // getGameRoom no longer returns it.
                                        if (gameRoom != null) {
                                            gameRoom.setRTCRoomEventHandler(null);
                                            gameRoom.destroy();
                                            synchronized (mGameRooms) {
                                                mGameRooms.remove(roomId);
                                            }
                                        }

                                        // Destroy the audio volume indication handler
                                        if (mAudioVolumeIndicationHandler != null && mGameRooms.isEmpty()) {
                                            // Once no room is left, removing the pending run and
                                            // dropping the reference ends the loop, because the
                                            // runnable re-posts itself only while this field is
                                            // non-null.
                                            mAudioVolumeIndicationHandler.removeCallbacks(mAudioVolumeIndicationRunnable);
                                            mAudioVolumeIndicationHandler = null;
                                        }
                                        // The pending volume queue is cleared on any room leave,
                                        // even while other rooms are still joined.
                                        mSendLock.lock();
                                        mAudioVolumeIndicationInfoList.clear();
                                        mSendLock.unlock();

                                        // Unregister the audio processor
                                        rtc.registerAudioProcessor(null);
                                        rtc.disableAudioProcessor(AudioProcessorMethod.AUDIO_FRAME_PROCESSOR_PLAYBACK);

                                        // Reset the audio process strategy
                                        if (mAudioProcessStrategy != null) {
                                            mAudioProcessStrategy.reset();
                                            mAudioProcessStrategy = null;
                                        }
                                    }
                                });
                            }

                            // The notification that a user has been connected to the room
                            public void onUserJoined(UserInfo userInfo) {
                                // Reports the joining user's uid under the captured room ID.
                                mHandler.onUserJoined(roomId, userInfo.getUid());
                            }

                            // The notification that a user has left the room
                            public void onUserLeave(String userId, int reason) {
                                mHandler.onUserLeave(roomId, userId, reason);
                            }

                            // The notification of the network quality
                            public void onNetworkQuality(NetworkQualityStats localQuality, NetworkQualityStats[] remoteQualities) {
                                // Only the local user's send and receive quality is forwarded;
                                // remoteQualities is ignored.
                                mHandler.onNetworkQuality(roomId, localQuality.uid, localQuality.txQuality, localQuality.rxQuality);
                            }
                        });

                        // Create the audio volume indication handler and start it listening
                        if (mAudioVolumeIndicationHandler == null) {
                            // This runs inside runOnUiThread, so the new Handler is bound to the
                            // UI thread's looper. Only the first room starts the loop, and later
                            // rooms share it.
                            mAudioVolumeIndicationHandler = new Handler();
                            mAudioVolumeIndicationHandler.post(mAudioVolumeIndicationRunnable);
                        }

                        // Join room
                        gameRoom.joinRoom(token, UserInfo.create(uid, ""));

                        // The room is stored only after joinRoom has been issued on the UI thread.
                        // Until then, getGameRoom returns null for this ID, and room operations
                        // called in that window do nothing.
                        synchronized (mGameRooms) {
                            mGameRooms.put(roomId, gameRoom);
                        }
                    }
                }
            }
        });

        return 0;
    }

    // Get the game room
    public IGameRoom getGameRoom(String roomId) {
        // Returns null for an unknown room ID, or for a room whose join task has not yet stored
        // it. The lookup holds the map lock, so it does not race with the UI-thread put and
        // remove.
        IGameRoom gameRoom = null;
        if (mGameRooms != null) {
            synchronized (mGameRooms) {
                if (!mGameRooms.isEmpty()) {
                    if (mGameRooms.containsKey(roomId)) {
                        gameRoom = mGameRooms.get(roomId);
                    }
                }
            }
        }
        return gameRoom;
    }

    // Leave the room
    public int leaveRoom(String roomId) {
        // The room is resolved now on the caller's thread, and only the leave call is posted. If
        // the room is not stored yet, the task does nothing. Destroying the room and removing it
        // from the map happen later in onLeaveRoom.
        final IGameRoom gameRoom = getGameRoom(roomId);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameRoom != null) {
                    gameRoom.leaveRoom();
                }
            }
        });

        return 0;
    }

    // Update the login token
    public int updateToken(String roomId, String token) {
        // Follows the same pattern as leaveRoom: an unknown room makes the UI task do nothing, and
        // 0 is returned either way.
        final IGameRoom gameRoom = getGameRoom(roomId);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameRoom != null) {
                    gameRoom.updateToken(token);
                }
            }
        });
        return 0;
    }

    // Update the receive range
    public int updateReceiveRange(String roomId, int min, int max) {
        // min and max go into a ReceiveRange unchanged, on the room's range-audio object.
        final IGameRoom gameRoom = getGameRoom(roomId);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameRoom != null) {
                    gameRoom.getRangeAudio().updateReceiveRange(
                            new ReceiveRange(min, max)
                    );
                }
            }
        });
        return 0;
    }

    // Update the position
    public int updatePosition(String roomId, int x, int y, int z) {
        // Integer coordinates go into a Position unchanged, on the room's range-audio object.
        final IGameRoom gameRoom = getGameRoom(roomId);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameRoom != null) {
                    gameRoom.getRangeAudio().updatePosition(
                            new Position(x, y, z)
                    );
                }
            }
        });
        return 0;
    }

    // Update the orientation, not supported
    public int updateOrientation(String roomId, float forwardX, float forwardY, float forwardZ, float rightX, float rightY, float rightZ, float upX, float upY, float upZ) {
        // Always returns -1 and does not touch the engine.
        return -1;
    }

    /**
     * Accepts the flag and does nothing with it.
     */
    public void enableRequestAudioFocus(boolean bEnable) {
    }

    // Enable/disable microphone
    public int enableMicrophone(String roomId, boolean enable) {
        // Looks the room up, then posts the toggle; the result is not waited on.
        final IGameRoom gameRoom = getGameRoom(roomId);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameRoom != null) {
                    gameRoom.enableMicrophone(enable);
                }
            }
        });
        return 0;
    }

    // Enable/disable audio send
    public int enableAudioSend(String roomId, boolean enable) {
        final IGameRoom gameRoom = getGameRoom(roomId);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameRoom != null) {
                    gameRoom.enableAudioSend(enable);
                }
            }
        });
        return 0;
    }

    // Enable/disable speakerphone
    public int enableSpeakerphone(String roomId, boolean enable) {
        final IGameRoom gameRoom = getGameRoom(roomId);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameRoom != null) {
                    gameRoom.enableSpeakerphone(enable);
                }
            }
        });
        return 0;
    }

    // Enable/disable audio receive
    public int enableAudioReceive(String roomId, String uid, boolean enable) {
        // uid selects which remote user's audio is toggled in that room. The call is posted to the
        // UI thread like the other room operations.
        final IGameRoom gameRoom = getGameRoom(roomId);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameRoom != null) {
                    gameRoom.enableAudioReceive(uid, enable);
                }
            }
        });
        return 0;
    }

    // Set the microphone recording volume
    public int setRecordingVolume(int microphoneRecordingVolume) {
        // Unlike the room operations, the engine-wide volume and audio setters below run
        // synchronously on the caller's thread and return or apply the SDK's result directly. Each
        // one requires rtc to be non-null.
        return rtc.setCaptureVolume(StreamIndex.STREAM_INDEX_MAIN, microphoneRecordingVolume);
    }

    // Set the playback volume
    public int setPlaybackVolume(int microphonePlaybackVolume) {
        return rtc.setPlaybackVolume(microphonePlaybackVolume);
    }

    // Set the playback volume of the specified remote user
    public int setRemoteAudioPlaybackVolume(String roomId, String remoteUid, int volume) {
        RemoteStreamKey streamKey = new RemoteStreamKey(roomId, remoteUid, StreamIndex.STREAM_INDEX_MAIN);
        // Targets the main stream of remoteUid within roomId.
        return rtc.setRemoteAudioPlaybackVolume(streamKey, volume);
    }

    // Set the audio scenario
    public void setAudioScenario(int audioScenarioType) {
        // The integer IDs for scenario, profile, voice changer and reverb are mapped through each
        // SDK enum's fromId.
        rtc.setAudioScenario(AudioScenarioType.fromId(audioScenarioType));
    }

    // Set the audio profile
    public void setAudioProfile(int audioProfileType) {
        rtc.setAudioProfile(AudioProfileType.fromId(audioProfileType));
    }

    public void setVoiceChangerType(int voiceChangerType) {
        rtc.setVoiceChangerType(VoiceChangerType.fromId(voiceChangerType));
    }

    public void setVoiceReverbType(int voiceReverbType) {
        rtc.setVoiceReverbType(VoiceReverbType.fromId(voiceReverbType));
    }

    // Destroy the RTC engine
    public void destroyEngine() {
        // Each room's handler is detached before leaveRoom, then the room is destroyed and the map
        // is emptied, all under the map lock on the caller's thread.
        synchronized (mGameRooms) {
            for (IGameRoom gameRoom : mGameRooms.values()) {
                gameRoom.setRTCRoomEventHandler(null);
                gameRoom.leaveRoom();
                gameRoom.destroy();
            }
            mGameRooms.clear();
        }

        // Stop the audio volume indication loop
        if (mActivity != null) {
            // Stopping the loop is posted to the UI thread, where the runnable and its Handler
            // live, so it runs after this method returns.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAudioVolumeIndicationHandler != null) {
                        mAudioVolumeIndicationHandler.removeCallbacks(mAudioVolumeIndicationRunnable);
                        mAudioVolumeIndicationHandler = null;
                    }
                }
            });
        }

        if (rtc != null) {
            // Audio property reports are reconfigured with an interval of 0 before the engine is
            // destroyed.
            AudioPropertiesConfig config = new AudioPropertiesConfig(0);
            rtc.enableAudioPropertiesReport(config);
        }

        // Destroy the RTC engine
        RTCEngine.destroyRTCEngine();
    }

    // Send the stream sync info
    public void sendStreamSyncInfo(long gameTime) {
        try {
            // The game time is sent as the bytes of its decimal text in the default charset; for
            // example, 12345 is sent as "12345". This matches how onStreamSyncInfoReceived decodes
            // and parses it.
            String strGameTime = String.valueOf(gameTime);
            StreamSyncInfoConfig config = new StreamSyncInfoConfig(StreamIndex.STREAM_INDEX_MAIN, 0, StreamSyncInfoConfig.SyncInfoStreamType.SYNC_INFO_STREAM_TYPE_AUDIO); 
            rtc.sendStreamSyncInfo(strGameTime.getBytes(), config);
        } catch (Throwable t) {
            // Failures are only logged and nothing is returned to the caller.
            Log.e(TAG, "GameRTC, sendStreamSyncInfo, Throwable: " + t);
        }
    }

    // Audio frame process callback
    private final IAudioFrameProcessor mAudioFrameProcessor = new IAudioFrameProcessor() {
        // The record, remote-user, ear-monitor and screen frame hooks all return 0 without
        // processing. Only playback frames go through the strategy.
        @Override
        public int onProcessRecordAudioFrame(IAudioFrame audioFrame) {
            return 0;
        }

        @Override
        public int onProcessPlayBackAudioFrame(IAudioFrame audioFrame) {
            // Process the playback audio data by the custom audio process strategy
            final AudioProcessStrategy strategy = mAudioProcessStrategy;
            if (strategy != null) {
                strategy.process(audioFrame);
            }
            return 0;
        }

        @Override
        public int onProcessRemoteUserAudioFrame(RemoteStreamKey streamKey, IAudioFrame audioFrame) {
            return 0;
        }

        @Override
        public int onProcessEarMonitorAudioFrame(IAudioFrame audioFrame) {
            return 0;
        }

        @Override
        public int onProcessScreenAudioFrame(IAudioFrame audioFrame) {
            return 0;
        }
    };

    /**
     * Registers the processor, enables playback processing at 48 kHz mono, and then creates the
     * strategy, whose 48000 and 1 arguments match that format. Frames that arrive before the
     * strategy is assigned pass through unprocessed. Errors are caught and logged, and
     * mAudioProcessStrategy then stays unchanged.
     */
    public void registerAudioProcessor() {
        try {
            // Register the audio frame processor
            rtc.registerAudioProcessor(mAudioFrameProcessor);

            // Enable the audio playback processor
            AudioFormat audioFormat = new AudioFormat(AudioSampleRate.AUDIO_SAMPLE_RATE_48000, AudioChannel.AUDIO_CHANNEL_MONO);
            rtc.enableAudioProcessor(AudioProcessorMethod.AUDIO_FRAME_PROCESSOR_PLAYBACK, audioFormat);

            // Create a custom audio process strategy to process the playback audio data
            mAudioProcessStrategy = new AudioProcessStrategy(30000, 48000, 1);
            // Set the audio target delay
            mAudioProcessStrategy.setTargetDelay(0);
        } catch (Throwable t) {
            Log.e(TAG, "GameRTC, registerAudioProcessor, Throwable: " + t);
        }
    }

    // Adjust the audio target delay
    public void onGetElapsedTimeSinceBattleStart(long serverGameTime, long clientRecvServerGameTimeTick) {
        // Does nothing unless registerAudioProcessor has created a strategy. The client's own game
        // time is passed as a fixed 300.
        if (mAudioProcessStrategy != null) {
            long myGameTime = 300;
            mAudioProcessStrategy.doTimeDecision(serverGameTime, clientRecvServerGameTimeTick, myGameTime);
        }
    }

    // Reset the audio process strategy
    public void resetAudioProcessStrategy() {
        // Disables and unregisters the processor on the caller's thread, then resets the strategy
        // and drops it. After this, sync info is ignored until registerAudioProcessor runs again.
        rtc.disableAudioProcessor(AudioProcessorMethod.AUDIO_FRAME_PROCESSOR_PLAYBACK);
        rtc.registerAudioProcessor(null);
        
        if (mAudioProcessStrategy != null) {
            mAudioProcessStrategy.reset();
            mAudioProcessStrategy = null;
        }
    }
}
