/*
 * Gives plugin code access to the Unity player through reflection. It reads
 * UnityPlayer.currentActivity and calls UnityPlayer.UnitySendMessage to deliver a string to a
 * named Unity object and method. Helpers turn maps and collections into JSON text, yielding the
 * string "null" for null input or a failed conversion, and map booleans to "1" or "0". Failures
 * are logged and never thrown.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UnityBridge {
    private static final String TAG = "UnityBridge";

    /**
     * Returns null when the Unity player class or field cannot be reached; the error is only
     * logged.
     */
    public static Activity getCurrentActivity() {
        Activity activity = null;
        try {
            Class<?> UnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            if (null != UnityPlayer) {
                Field currentActivity = UnityPlayer.getDeclaredField("currentActivity");
                currentActivity.setAccessible(true);
                activity = (Activity) currentActivity.get(null);
            }
        }catch (Throwable e){
            Log.e(TAG, "getCurrentActivity, Throwable: " + e.toString());
        }
        return activity;
    }

    public static void sendMessage(String member, String name, HashMap<String, Object> data) {
        sendMessage(member, name, toJson(data));
    }

    public static void sendMessage(String member, String name, String data) { 
        // Both the object and method names are required; otherwise nothing is sent and nothing is
        // logged.
        if (member != null && !member.isEmpty() && name != null && !name.isEmpty()) {
            try {
                Class<?> UnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                if (null != UnityPlayer) {
                    Method UnitySendMessage = UnityPlayer.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
                    UnitySendMessage.setAccessible(true);
                    UnitySendMessage.invoke(null, member, name, data);
                }
            }catch (Throwable e){
                Log.e(TAG, "sendMessage, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Returns the literal text "null", not a null reference, for a null map or a failed
     * conversion.
     */
    public static String toJson(Map map) {
        if (null == map) {
            return "null";
        }
        String strRet = "null";
        try {
            JSONObject jo = new JSONObject(map);
            String value = jo.toString();
            if (null != value) {
                strRet = value;
            }
        } catch (Throwable e) {
            Log.e(TAG, "toJson, Throwable: " + e.toString());
        }
        return strRet;
    }


    /**
     * Builds a two-key object with the code stored as a string, so code 5 becomes "5".
     */
    public static String toJson(int code, String msg) {
        Map map = new HashMap();
        map.put("code", String.valueOf(code));
        map.put("msg", msg);
        return toJson(map);
    }

    public static String toJson(Collection collection) {
        if (null == collection) {
            return "null";
        }
        String strRet = "null";
        try {
            JSONArray ja = new JSONArray(collection);
            String value = ja.toString();
            if (null != value) {
                strRet = value;
            }
        }catch (Throwable e){
            Log.e(TAG, "toJson, Throwable: " + e.toString());
        }
        return strRet;
    }

    public static String stringFrom(boolean value) {
        return value ? "1" : "0";
    }
}
