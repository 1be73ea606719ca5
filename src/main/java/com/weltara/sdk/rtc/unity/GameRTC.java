/*
 * Exposes a core com.weltara.sdk.rtc.GameRTC instance to Unity: public methods hand their
 * arguments to the core and return its result, while engine callbacks travel back as
 * UnitySendMessage calls. The constructor records the target game object and method, then builds
 * an event handler whose callbacks each pack their arguments into a map under fixed keys.
 * sendUnityMessage wraps that map as a JSON string under "data" beside the callback name under
 * "result". sendMessage serializes the wrapper again and reaches UnityPlayer through reflection,
 * so callbacks never throw back into the engine.
 */
package com.weltara.sdk.rtc.unity;

import android.content.Context;
import android.util.Log;

import com.weltara.sdk.rtc.GameRTCEventHandler;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Unity-facing wrapper. Calls pass through to com.weltara.sdk.rtc.GameRTC, and engine callbacks come
 * back as UnitySendMessage calls to the given game object and method.
 */
public class GameRTC {
    private static final String TAG = "GameRTC";

    /**
     * Game object and method that receive every callback; set once in the constructor and used for
     * all messages.
     */
    private String callbackGameObject;
    private String callbackMethod;

    /**
     * Created at the end of the constructor, after the handler it is given, and every public
     * method calls it.
     */
    private com.weltara.sdk.rtc.GameRTC rtc;

    /**
     * Construction creates the core instance immediately, so callbacks can start reaching the
     * Unity object named here from then on.
     */
    public GameRTC(Context context, String appId, String unityGameObject, String unityMethod) {
        callbackGameObject = unityGameObject;
        callbackMethod = unityMethod;
        // The map keys form the JSON the Unity side receives and do not always match parameter
        // names: uid becomes "userId", result becomes "code", rejoin becomes "isRejoined" and
        // enabled becomes "enable". Renaming a key changes that JSON without any error here.
        GameRTCEventHandler eventHandler = new GameRTCEventHandler() {
            @Override
            public void onJoinRoomResult(String roomId, String uid, int result, boolean rejoin, int elapsed) {
                HashMap<String, Object> object = new HashMap<>();
                object.put("roomId", roomId);
                object.put("userId", uid);
                object.put("code", result);
                object.put("isRejoined", rejoin);
                object.put("elapsed", elapsed);
                sendUnityMessage("onJoinRoomResult", object);
            }

            @Override
            public void onLeaveRoom(String roomId) {
                // For example, onLeaveRoom("r1") sends
                // {"result":"onLeaveRoom","data":"{\"roomId\":\"r1\"}"}, with key order not fixed
                // because the maps are HashMaps.
                HashMap<String, Object> object = new HashMap<>();
                object.put("roomId", roomId);
                sendUnityMessage("onLeaveRoom", object);
            }

            @Override
            public void onUserJoined(String roomId, String userId) {
                HashMap<String, Object> object = new HashMap<>();
                object.put("roomId", roomId);
                object.put("userId", userId);
                sendUnityMessage("onUserJoined", object);
            }

            @Override
            public void onUserLeave(String roomId, String userId, int reason) {
                HashMap<String, Object> object = new HashMap<>();
                object.put("roomId", roomId);
                object.put("userId", userId);
                object.put("reason", reason);
                sendUnityMessage("onUserLeave", object);
            }

            @Override
            public void onMicrophoneEnabled(String roomId, String uid, boolean enabled) {
                HashMap<String, Object> object = new HashMap<>();
                object.put("roomId", roomId);
                object.put("userId", uid);
                object.put("enable", enabled);
                sendUnityMessage("onMicrophoneEnabled", object);
            }

            @Override
            public void onAudioSendEnabled(String roomId, String uid, boolean enabled) {
                HashMap<String, Object> object = new HashMap<>();
                object.put("roomId", roomId);
                object.put("userId", uid);
                object.put("enable", enabled);
                sendUnityMessage("onAudioSendEnabled", object);
            }

            @Override
            public void onSpeakerphoneEnabled(String roomId, String uid, boolean enabled) {
                HashMap<String, Object> object = new HashMap<>();
                object.put("roomId", roomId);
                object.put("userId", uid);
                object.put("enable", enabled);
                sendUnityMessage("onSpeakerphoneEnabled", object);
            }

            @Override
            public void onAudioVolumeIndication(String roomId, String[] userIds, int[] volumes, int totalVolume) {
                HashMap<String, Object> object = new HashMap<>();
                object.put("roomId", roomId);
                // The user IDs go under "userNames"; the arrays are stored as Java arrays, and
                // Android's JSONObject(Map) wraps them as JSON arrays when the map is serialized.
                object.put("userNames", userIds);
                object.put("volumes", volumes);
                object.put("totalVolume", totalVolume);
                sendUnityMessage("onAudioVolumeIndication", object);
            }

            @Override
            public void onConnectionStateChanged(int state) {
                HashMap<String, Object> object = new HashMap<>();
                object.put("state", state);
                sendUnityMessage("onConnectionStateChanged", object);
            }

            @Override
            public void onNetworkQuality(String roomId, String userId, int txQuality, int rxquality) {
                HashMap<String, Object> object = new HashMap<>();
                object.put("roomId", roomId);
                object.put("userId", userId);
                object.put("txQuality", txQuality);
                object.put("rxQuality", rxquality);
                sendUnityMessage("onNetworkQuality", object);
            }

            @Override
            public void onLogReport(String type, JSONObject object) {
                HashMap<String, Object> objectHashMap = new HashMap<>();
                objectHashMap.put("logType", type);
                // The JSONObject goes in as a value, so the log content appears as a nested object
                // inside the data string, not as a quoted string.
                objectHashMap.put("logContent", object);
                sendUnityMessage("onLogReport", objectHashMap);
            }

            @Override
            public void onEngineWarning(int code) {
                HashMap<String, Object> object = new HashMap<>();
                object.put("code", code);
                sendUnityMessage("onEngineWarning", object);
            }

            @Override
            public void onRoomWarning(String roomId, int code) {
                HashMap<String, Object> object = new HashMap<>();
                object.put("roomId", roomId);
                object.put("code", code);
                sendUnityMessage("onRoomWarning", object);
            }

            @Override
            public void onRoomError(String roomId, int code) {
                HashMap<String, Object> object = new HashMap<>();
                object.put("roomId", roomId);
                object.put("code", code);
                sendUnityMessage("onRoomError", object);
            }

            @Override
            public void onLoggerMessage(int level, String message, Throwable error) {
                HashMap<String, Object> object = new HashMap<>();
                object.put("logLevel", level);
                object.put("var2", message);
                // A null error is sent as an empty string, so the "var3" key is always present;
                // the message goes under "var2".
                object.put("var3", (error != null ? error.toString() : ""));
                sendUnityMessage("onLoggerMessage", object);
            }

            @Override
            public void onAudioPlaybackDeviceChanged(int deviceType) {
                HashMap<String, Object> object = new HashMap<>();
                object.put("deviceType", deviceType);
                sendUnityMessage("onAudioPlaybackDeviceChanged", object);
            }

            @Override
            public void onStreamSyncInfoReceived(long elapsedTime) {
                HashMap<String, Object> object = new HashMap<>();
                // The elapsed time is sent as a long under "timeSinceBattleStart".
                object.put("timeSinceBattleStart", elapsedTime);
                sendUnityMessage("onStreamSyncInfoReceived", object);
            }
        };
        rtc = new com.weltara.sdk.rtc.GameRTC(context, appId, eventHandler);
    }

    public int joinRoom(
            String roomId,
            String token,
            String uid,
            int role,
            boolean gameMode,
            boolean isAutoSubscribeAudio,
            int channelProfile,
            int reserved) {
        // The core call takes the user ID before the token, the reverse of this method's parameter
        // order, and reserved is not passed on.
        return rtc.joinRoom(roomId, uid, token, role, gameMode, isAutoSubscribeAudio, channelProfile);
    }

    public int leaveRoom(String roomId) {
        return rtc.leaveRoom(roomId);
    }

    public int updateToken(String roomId, String token) {
        return rtc.updateToken(roomId, token);
    }

    public int enableMicrophone(String roomId, boolean enabled) {
        return rtc.enableMicrophone(roomId, enabled);
    }

    public int enableAudioSend(String roomId, boolean enabled) {
        return rtc.enableAudioSend(roomId, enabled);
    }

    public int enableSpeakerphone(String roomId, boolean enabled) {
        return rtc.enableSpeakerphone(roomId, enabled);
    }

    public int enableAudioReceive(String roomId, String userId, boolean enabled) {
        return  rtc.enableAudioReceive(roomId, userId, enabled);
    }

    public int setRecordingVolume(int volume) {
        return rtc.setRecordingVolume(volume);
    }

    public int setPlaybackVolume(int volume) {
        return rtc.setPlaybackVolume(volume);
    }

    public int setRemoteAudioPlaybackVolume(String roomId, String userName, int volume) {
        return rtc.setRemoteAudioPlaybackVolume(roomId, userName, volume);
    }

    public void setAudioScenario(int audioScenario) {
        rtc.setAudioScenario(audioScenario);
    }

    public void setAudioProfile(int audioProfile) {
        rtc.setAudioProfile(audioProfile);
    }

    public int updateReceiveRange(String roomId, int iMinRange, int iMaxRange) {
        return rtc.updateReceiveRange(roomId, iMinRange, iMaxRange);
    }

    public int updatePosition(String roomId, int x, int y, int z) {
        return rtc.updatePosition(roomId, x, y, z);
    }

    public int updateOrientation(String roomId,
                                 float forwardX,
                                 float forwardY,
                                 float forwardZ,
                                 float rightX,
                                 float rightY,
                                 float rightZ,
                                 float upX,
                                 float upY,
                                 float upZ) {
        return rtc.updateOrientation(
                roomId,
                forwardX,
                forwardY,
                forwardZ,
                rightX,
                rightY,
                rightZ,
                upX,
                upY,
                upZ);
    }

    public void setVoiceChangerType(int voiceChangerType) {
        rtc.setVoiceChangerType(voiceChangerType);
    }

    public void setVoiceReverbType(int voiceReverbType) {
        rtc.setVoiceReverbType(voiceReverbType);
    }

    public void enableRequestAudioFocus(boolean enable) {
        rtc.enableRequestAudioFocus(enable);
    }

    public void destroyEngine() {
        rtc.destroyEngine();
    }

    public void sendStreamSyncInfo(long elapsedTime) {
        rtc.sendStreamSyncInfo(elapsedTime);
    }

    public void registerAudioProcessor() {
        rtc.registerAudioProcessor();
    }

    public void onGetElapsedTimeSinceBattleStart(long timeDifferenceFromPc, long currPlayedTime) {
        rtc.onGetElapsedTimeSinceBattleStart(timeDifferenceFromPc, currPlayedTime);
    }

    public void resetAudioProcessStrategy() {
        rtc.resetAudioProcessStrategy();
    }

    /**
     * The params map is turned into a JSON string first, and sendMessage then serializes the
     * wrapper map, so "data" arrives as an escaped string inside the outer JSON and the Unity side
     * has to parse it a second time.
     */
    private void sendUnityMessage(String method, Map<String, Object> params) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("result", method);
        result.put("data", getJsonFromHashMap(params));
        sendMessage(callbackGameObject, callbackMethod, result);
    }

    /**
     * This function is used to convert the HashMap to Json
     *
     * @param map HashMap which is used to store the call back data
     * @return Json string which will be given to the Unity application
     */
    private static String getJsonFromHashMap(Map<String, Object> map) {
        String str = "";
        try {
            // Any Throwable here, for example a null key rejected by JSONObject(Map), is logged
            // and the initial empty string is returned.
            str = (new JSONObject(map)).toString();
        } catch (Throwable e) {
            Log.e(TAG, "getJsonFromHashMap, JsonParse Throwable: " + e.toString());
        }

        // On Android, JSONObject.toString returns null instead of throwing when a value cannot be
        // encoded, such as a non-finite double; that case becomes "{}".
        return (str == null ? "{}" : str);
    }

    private static void sendMessage(String gameObject, String method, Map<String, Object> args) {
        String params = getJsonFromHashMap(args);
        sendMessage(gameObject, method, params);
    }

    private static void sendMessage(String gameObject, String method, String params) {
        // Only a null string becomes "{}"; an empty string from a failed conversion passes through
        // unchanged.
        if (params == null) {
            params = "{}";
        }

        try {
            // Looking the class up by name means there is no compile-time link to Unity; outside a
            // Unity player Class.forName throws, the catch logs it, and the callback is dropped.
            Class unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            if (unityPlayer != null) {
                Method sendMessage = unityPlayer.getDeclaredMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
                // UnitySendMessage is static, so invoke ignores the class object passed as
                // receiver.
                sendMessage.invoke(unityPlayer, new Object[]{gameObject, method, params});
            }
        } catch (Throwable e) {
            // Any failure, including an exception thrown inside the invoked method, is only logged
            // and never reaches the caller.
            Log.e(TAG, "sendMessage, Throwable: " + e.toString());
        }

    }
}
