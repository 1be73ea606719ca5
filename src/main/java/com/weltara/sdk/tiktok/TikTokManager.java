/*
 * Gives Unity static entry points that drive the TikTok singleton and send each result back to a
 * Unity game object through UnitySendMessage. Init records the game object name and client key and
 * must run before Share or Login can succeed. The listeners given by Share and Login turn every
 * outcome into an OnTikTokShare or OnTikTokLogin Succeeded or Failed message, with failures
 * encoded as JSON by convertJson. Messages go out only while a non-empty game object name is set.
 */
package com.weltara.sdk.tiktok;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class TikTokManager {
    private static final String TAG = "TikTokManager";
    /**
     * Mirrors the flag in TikTok; SetDebug sets both.
     */
    private static boolean mDebug = false;
    /**
     * Target of every UnitySendMessage call; while it is empty, no result reaches Unity.
     */
    private static String mGameObjectName = "";

    public static void SetDebug(boolean debug) {
        mDebug = debug;
        TikTok.setDebug(mDebug);
    }

    public static void Init(Activity activity, String gameObject, String parameters) {
        // A null name keeps the one from an earlier Init.
        if (gameObject != null) {
            mGameObjectName = gameObject;
        }

        if (mDebug) {
            Log.d(TAG, "Init, gameObjectName: " + mGameObjectName + ", parametersJson: " + parameters);
        }

        JSONObject parametersJson = null;

        try {
            parametersJson = new JSONObject(parameters);
        } catch (Throwable tr) {
            if (mDebug) {
                Log.e(TAG, "Init, parameters Throwable: " + tr.toString());
            }
        }

        String key = null;

        // If parsing failed, parametersJson is null and getString throws, landing in the same
        // fallback as a missing clientKey.
        try {
            key = parametersJson.getString("clientKey");
        } catch (Throwable tr) {
            if (mDebug) {
                Log.e(TAG, "Init, clientKey Throwable: " + tr.toString());
            }
            key = "YOUR_TIKTOK_CLIENT_KEY";
        }
        // An empty clientKey gets the fallback too, so init always receives a non-empty key.
        if(key==null || key.isEmpty()) {
            key = "YOUR_TIKTOK_CLIENT_KEY";
        }
        // Ignored by TikTok.init when an earlier call already succeeded.
        TikTok.getInstance().init(activity, key);
    }

    public static boolean IsAppInstalled() {
        return TikTok.getInstance().isAppInstalled();
    }

    public static boolean IsAppSupportShare() {
        return TikTok.getInstance().isAppSupportShare();
    }

    public static String getCodeVerifier() {
        return TikTok.getInstance().getCodeVerifier();
    }

    public static String getRedirectUri() {
        return TikTok.getInstance().getRedirectUri();
    }

    /**
     * Validation failures inside share call the listener before share returns, so Unity can get
     * OnTikTokShareFailed during this call.
     */
    public static void Share(String parametersJson) {
        TikTok.getInstance().share(
                parametersJson,
                new TikTok.ShareEventListener()
                {
                    @Override
                    public void onSucceeded()
                    {
                        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                            UnityPlayer.UnitySendMessage(
                                    mGameObjectName,
                                    "OnTikTokShareSucceeded",
                                    ""
                            );
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg, int subErrorCode)
                    {
                        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                            if (errorMsg == null) {
                                errorMsg = "Unknown error";
                            }

                            // For example code -1, sub-code 20001 and "not initialized" become
                            // {"errorCode":"-1","subErrorCode":"20001","errorMsg":"not
                            // initialized"}; every value is a string and key order is not fixed.
                            Map<String, String> parameters = new HashMap<String, String>();
                            parameters.put("errorCode", String.valueOf(errorCode));
                            parameters.put("subErrorCode", String.valueOf(subErrorCode));
                            parameters.put("errorMsg", errorMsg);

                            UnityPlayer.UnitySendMessage(
                                    mGameObjectName,
                                    "OnTikTokShareFailed",
                                    convertJson(parameters)
                            );
                        }
                    }
                }
        );
    }

    public static void Login() {
        TikTok.getInstance().authorize(
                new TikTok.LoginEventListener()
                {
                    @Override
                    public void onSucceeded(String code)
                    {
                        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                            // The auth code is sent as the raw message text, not JSON; the
                            // verifier must be fetched separately through getCodeVerifier.
                            UnityPlayer.UnitySendMessage(
                                    mGameObjectName,
                                    "OnTikTokLoginSucceeded",
                                    code);
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg)
                    {
                        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                            if (errorMsg == null) {
                                errorMsg = "Unknown error";
                            }

                            Map<String, String> parameters = new HashMap<String, String>();
                            parameters.put("errorCode", String.valueOf(errorCode));
                            parameters.put("errorMsg", errorMsg);

                            // Login failures carry no subErrorCode key.
                            UnityPlayer.UnitySendMessage(
                                    mGameObjectName,
                                    "OnTikTokLoginFailed",
                                    convertJson(parameters)
                            );
                        }
                    }
                }
        );
    }

    /**
     * Returns an empty string when building the JSON throws.
     */
    public static String convertJson(Map<String, String> parameters) {
        String json = "";

        try {
            JSONObject object = new JSONObject(parameters);
            json = object.toString();
        }
        catch(Throwable tr) {
            if (mDebug) {
                Log.e(TAG, "convertJson, Throwable: " + tr.toString());
            }
        }

        return json;
    }

    public static int getAPIVersion() {
        return 2;
    }
}
