/*
 * Unity-facing singleton that forwards calls to GPSDKManager and returns emulator-check results to
 * a Unity GameObject as JSON. isEmulator wraps the caller's GameObject and method names in an
 * IEmulatorCallback. Either callback builds a map tagged with resultFunc, which getJsonFromHashMap
 * serializes. The string-based sendMessage then looks up UnityPlayer.UnitySendMessage by
 * reflection, so this class compiles and loads without the Unity player present.
 */
package com.weltara.sdk.gsdk.gpsdk.unity;

import android.content.Context;
import android.util.Log;

import com.bytedance.gameprotect.IEmulatorCallback;
import com.weltara.sdk.gsdk.gpsdk.GPSDKManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class GPSDKUnity {
	private static final String TAG = "GPSDKUnity";

	private static volatile GPSDKUnity sInstance;

	/**
	 * This is double-checked locking: the volatile field ensures that a thread which skips the
	 * lock still sees a fully constructed instance.
	 */
	public static GPSDKUnity getInstance() {
		if (sInstance == null) {
			synchronized (GPSDKUnity.class) {
				if (sInstance == null) {
					sInstance = new GPSDKUnity();
				}
			}
		}
		return sInstance;
	}

	private GPSDKUnity() {
	}

	public void SetDebug(boolean isDebug) {
		GPSDKManager.setDebug(isDebug);
	}

	public void SetSandbox(boolean sandbox) {
		GPSDKManager.setSandbox(sandbox);
	}

	public void setNativeTypeBundle(boolean isNativeTypeBundle) {
		GPSDKManager.setNativeTypeBundle(isNativeTypeBundle);
	}

	public void init(Context context, String appId, int region, boolean sandbox) {
		boolean isSandbox = GPSDKManager.isSandbox(); // 是否注册沙盒
		GPSDKManager.init(context, appId, region, sandbox);
	}

	public void setUserInfo(int type, String value, long valid, String extra) {
		GPSDKManager.setUserInfo(type, value, valid, extra);
	}

	public void setDeviceInfo(String key, String value) {
		GPSDKManager.setDeviceInfo(key, value);
	}

	public void isEmulator(final String gameObjectName, final String gameObjectMethodName, long timeout) {
		GPSDKManager.isEmulator(new IEmulatorCallback() {
			@Override
			public void OnSuccess(boolean isEmulator, String brand) {
				final Map<String, Object> map = new HashMap<>();
				// The Unity side tells success from failure by resultFunc; a success message
				// carries resultFunc, emulator and brand, e.g.
				// {"resultFunc":"onSuccess","emulator":true,"brand":"x"}, with key order following
				// the HashMap.
				String resultFunc = "onSuccess";
				map.put("resultFunc", resultFunc);
				map.put("emulator", isEmulator);
				map.put("brand", brand);
				sendMessage(gameObjectName, gameObjectMethodName, map);
			}

			@Override
			public void OnFailure(String msg) {
				final Map<String, Object> map = new HashMap<>();
				String resultFunc = "onFailure";
				map.put("resultFunc", resultFunc);
				map.put("msg", msg);
				sendMessage(gameObjectName, gameObjectMethodName, map);
			}
		}, timeout);
	}

	public void setPriority(int priority) {
		GPSDKManager.setPriority(priority);
	}

	public void startGPInterface() {
		GPSDKManager.startGPInterface();
	}

	public void reportRiskInfo(String mss) {
		GPSDKManager.reportRiskInfo(mss);
	}

	/*
	 * get json from hashmap
	 */
	private static String getJsonFromHashMap(Map<String, Object> map) {
		// Any Throwable from building or printing the JSON produces an empty string instead of
		// propagating, while the null check below replaces only a null toString result with "{}".
		String jsonResult = "";
		try {
			JSONObject jsonObject = new JSONObject(map);
			jsonResult = jsonObject.toString();
		} catch (Throwable throwable) {
			Log.e(TAG, "getJsonFromHashMap, JsonParse Throwable: " + throwable.toString());
			jsonResult = "";
		}

		if (jsonResult == null) {
			jsonResult = "{}";
		}

		return jsonResult;
	}

	/*
	 * send hashmap to Unity as json
	 */
	private static void sendMessage(String gameObjectName, String gameObjectMethodName, Map<String, Object> map) {
		String msg = getJsonFromHashMap(map);
		sendMessage(gameObjectName, gameObjectMethodName, msg);
	}

	/*
	 * reflect to call Unity to ensure SDK not relevant to Unity
	 */
	private static void sendMessage(String gameObjectName, String gameObjectMethodName, String jsonMessage) {
		// A null message is replaced by "{}" before it is sent.
		if (jsonMessage == null) {
			jsonMessage = "{}";
		}
		try {
			Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
			if (c != null) {
				Method method = c.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
				// UnitySendMessage is static, so invoke ignores the Class object passed as
				// receiver; a missing Unity player or a failed call is only logged.
				method.invoke(c, gameObjectName, gameObjectMethodName, jsonMessage);
			}
		} catch (Throwable throwable) {
			Log.e(TAG, "sendMessage, Throwable: " + throwable.toString());
		}
	}
}
