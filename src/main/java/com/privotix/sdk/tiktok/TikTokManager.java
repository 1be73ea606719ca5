/*
 * Connects a Unity game to a TikTok SDK wrapper. Unity calls these static methods, which forward
 * to the `TikTok` singleton. Listener callbacks report results back through `UnitySendMessage` to
 * the game object named in `Init`. `Init` must run first to set that name and the client key;
 * until then `mGameObjectName` is empty and every callback is dropped silently. Success callbacks
 * pass their data through unchanged, and failures send JSON with error fields, except profile
 * authorization, which sends "code|message".
 */
package com.privotix.sdk.tiktok;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class TikTokManager {
    private final static String TAG = "TikTokManager";
    /**
     * Empty means there is no receiver, and every callback checks this before sending anything to
     * Unity.
     */
    private static String mGameObjectName = "";
    private static boolean mDebug = false;

    public static void SetDebug(boolean isDebug) {
        mDebug = isDebug;
        // `mDebug` only gates logging in this class, so the flag is also forwarded to the wrapper
        // for its own use.
        TikTok.setDebug(isDebug);
    }

    public static void Init(Activity activity, String gameObjectName, String srtJsonParameters) {
        // A null name keeps the previous value, so a later `Init` with null still reports to the
        // earlier object.
        if (gameObjectName != null)
            mGameObjectName = gameObjectName;
        if (mDebug)
            Log.d(TAG, "Init, gameObjectName: " + mGameObjectName + ", parametersJson: " + srtJsonParameters);
        // json parse
        String clientKey = null;
        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject(srtJsonParameters);
        } catch (Throwable throwable) {
            if (mDebug)
                Log.e(TAG, "Init, parameters Throwable: " + throwable.toString());
        }
        // If parsing failed, `jsonParameters` is null and `getString` throws, which is caught here
        // and leaves `clientKey` null so the default below applies. A missing "clientKey" entry
        // takes the same path.
        try {
            clientKey = jsonParameters.getString("clientKey");
        } catch (Throwable throwable) {
            if (mDebug)
                Log.e(TAG, "Init, clientKey Throwable: " + throwable.toString());
        }

        // default clientKey
        if (clientKey == null || clientKey.isEmpty())
            clientKey = "YOUR_TIKTOK_CLIENT_KEY";
        // The key is never null or empty here, because an empty or absent value was replaced by
        // the fixed default above.
        TikTok.getInstance().init(activity, clientKey);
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

    public static void setRedirectUri(String value) {
        TikTok.getInstance().setRedirectUri(value);
    }

    public static void Share(String localPath) {
        TikTok.getInstance().share(localPath, new TikTok.ShareEventListener() {
            @Override
            public void onSucceeded() {
                if (mGameObjectName != null && !mGameObjectName.isEmpty())
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnTikTokShareSucceeded", "");
            }

            @Override
            public void onFailed(int erroCode, String erroMsg, int subErrorCode) {
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    // A null message becomes a readable fallback so the JSON always carries an
                    // `errorMsg` string.
                    if (erroMsg == null)
                        erroMsg = "Unknown error";

                    // Example: code 2, sub code 5 and message "x" yield a JSON object with
                    // `errorCode` "2", `subErrorCode` "5" and `errorMsg` "x", all as strings.
                    Map<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("errorCode", String.valueOf(erroCode));
                    paramsMap.put("subErrorCode", String.valueOf(subErrorCode));
                    paramsMap.put("errorMsg", erroMsg);
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnTikTokShareFailed", convertJson(paramsMap));
                }
            }
        });
    }

    public static void Login() {
        TikTok.getInstance().authorize(new TikTok.LoginEventListener() {
            @Override
            public void onSucceeded(String data) {
                if (mGameObjectName != null && !mGameObjectName.isEmpty())
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnTikTokLoginSucceeded", data);
            }

            @Override
            public void onFailed(int erroCode, String erroMsg) {
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    if (erroMsg == null)
                        erroMsg = "Unknown error";

                    Map<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("errorCode", String.valueOf(erroCode));
                    paramsMap.put("errorMsg", erroMsg);
                    // Login failures carry only `errorCode` and `errorMsg`, because this listener
                    // has no sub code.
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnTikTokLoginFailed", convertJson(paramsMap));
                }
            }
        });
    }

    public static void AuthorizeProfile() {
        // The default scope is a comma-separated list passed unchanged to the overload below.
        AuthorizeProfile("user.info.basic,video.list");
    }

    public static void AuthorizeProfile(String scope) {
        TikTok.getInstance().authorizeProfile(new TikTok.LoginEventListener() {
            @Override
            public void onSucceeded(String data) {
                if (mGameObjectName != null && !mGameObjectName.isEmpty())
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnTikTokProfileAuthorizeSucceeded", data);
            }

            @Override
            public void onFailed(int erroCode, String erroMsg) {
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    // Unlike the other failure handlers, a null message becomes empty and the
                    // payload is plain text, so code 3 with no message sends "3|".
                    if (erroMsg == null)
                        erroMsg = "";
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnTikTokProfileAuthorizeFailed", erroCode + "|" + erroMsg);
                }
            }
        }, scope);
    }

    /**
     * If conversion throws, this returns an empty string, so a Unity receiver may get an empty
     * payload instead of JSON.
     */
    public static String convertJson(Map<String, String> params) {
        String errorResult = "";
        try {
            JSONObject jObjError = new JSONObject(params);
            errorResult = jObjError.toString();
        } catch (Throwable throwable) {
            if (mDebug)
                Log.e(TAG, "convertJson, Throwable: " + throwable.toString());
        }
        return errorResult;
    }

    public static int getAPIVersion() {
        // Fixed value the Unity side can query; nothing else in this class reads it.
        return 2;
    }
}
