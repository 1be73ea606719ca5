/*
 * Wraps the AIHelp support SDK behind static calls. init parses a JSON string, initializes the
 * SDK, registers event listeners and can log a user in. The user-info methods build a UserConfig
 * and push it. showElvaChatServiceOPFrom2dx updates user info, then opens the support UI. All
 * state is static and shared: sandbox controls whether most errors are logged, and mUrlParams and
 * mAvatarUrl are stored by setters and read later. SDK events are forwarded to a Unity game object
 * by reflection.
 */
package com.privotix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.aihelp.config.ApiConfig;
import net.aihelp.config.LoginConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.config.enums.PublishCountryOrRegion;
import net.aihelp.event.Acknowledgment;
import net.aihelp.event.AsyncEventListener;
import net.aihelp.event.EventType;
import net.aihelp.init.AIHelpSupport;

import org.json.JSONObject;

public class ElvaServiceHelper {

    private static final String TAG = "ElvaServiceHelper";

    /**
     * Set only by init. Before init, errors guarded by this flag are not logged.
     */
    private static boolean sandbox;

    /**
     * Records whether listeners are registered, so a repeated init removes the old ones before
     * adding new ones.
     */
    private static boolean mIsSetEventCallback;

    /**
     * Appended as-is to intercepted click URLs in the URL_CLICK listener.
     */
    private static String mUrlParams;
    /**
     * Added to every user-info update while it is non-empty.
     */
    private static String mAvatarUrl;

    public static void setHostActivity(Activity activity) {
    }

    public static void registerDeviceToken(String token, boolean isInitSuccessCall) {
    }

    /**
     * Returns an empty string when the SDK reports null or throws.
     */
    public static String getSDKVersion() {
        String result = "";
        try {
            String sdkVersion = AIHelpSupport.getSDKVersion();
            if (sdkVersion != null) {
                result = sdkVersion;
            }
        } catch (Throwable t) {
            Log.e(TAG, "getSDKVersion, Throwable: " + t.toString());
        }
        return result;
    }

    /**
     * domain2 and appid_android are required; if either is missing, init returns without touching
     * the SDK. Example: {"domain2":"d","appid_android":"a","userId":"u"} initializes with d and a,
     * then logs in u.
     */
    public static void init(Activity activity, String parameters) {
        if (TextUtils.isEmpty(parameters)) {
            Log.e(TAG, "init, parameters is null or Empty");
            return;
        }

        String domain = "";
        String appId = "";
        String language = "";
        String gameObjectName = "";
        String loginCountry = "";
        String userId = "";
        try {
            JSONObject jsonObject = new JSONObject(parameters);

            // Read first, so later failures are logged according to the new value. If parsing
            // itself fails, the previous value still applies.
            sandbox = jsonObject.optBoolean("sandbox");

            domain = jsonObject.optString("domain2");
            appId = jsonObject.optString("appid_android");
            language = jsonObject.optString("language");
            gameObjectName = jsonObject.optString("gameObjectName");
            loginCountry = jsonObject.optString("loginCountry");
            userId=jsonObject.optString("userId");
        } catch (Throwable t) {
            if (sandbox) {
                Log.e(TAG, "init, Throwable: " + t.toString());
            }
            return;
        }

        if (TextUtils.isEmpty(domain)) {
            if (sandbox) {
                Log.e(TAG, "init, domain2 is null or Empty");
            }
            return;
        }

        if (TextUtils.isEmpty(appId)) {
            if (sandbox) {
                Log.e(TAG, "init, appid_android is null or Empty");
            }
            return;
        }

        // optString yields an empty string for a missing key, so these comparisons never see null.
        // Only IN and CN enable extra region support.
        if (loginCountry.equals("IN")) {
            AIHelpSupport.additionalSupportFor(PublishCountryOrRegion.IN);
        }

        if (loginCountry.equals("CN")) {
            AIHelpSupport.additionalSupportFor(PublishCountryOrRegion.CN);
        }

        // Login runs only after initialization has been requested.
        internalInit(activity, gameObjectName, domain, appId, language);
        if(!TextUtils.isEmpty(userId)){
            loginWithUserId(userId);
        }
    }
    /**
     * The whole map becomes the custom data JSON, and the value under custom-tag-game, if one is
     * found, becomes the user tags.
     */
    public static void updateUserInfo(String userId,String userName,String serverId, HashMap customMap) {
        String userTags = "";
        JSONObject jsonObject = null;
        try {
            jsonObject= new JSONObject(customMap);
            // Stops at the first custom-tag-game entry or at the first entry that is not String to String.
            try {
                for (Object item : customMap.entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    if (key.equals("custom-tag-game")) {
                        userTags = value;
                        break;
                    }
                }
            } catch (Throwable t) {
                if (sandbox) {
                    Log.e(TAG, "updateUserInfo, custom-tag-game, Throwable: " + t.toString());
                }
            }
            updateUserInfo(userId,userName,serverId,userTags,jsonObject.toString());
        } catch (Throwable t) {
            if (sandbox) {
                Log.e(TAG, "updateUserInfo, customMap, Throwable: " + t.toString());
            }
        }
    }
    /**
     * Null or empty fields are left unset. A userId triggers a login rather than setting a builder
     * field. Example: setServerId(5) sends only server id "5", plus the avatar if one is stored.
     */
    public static void updateUserInfo(String userId,String userName,String serverId,String userTags,String customData) {
        try {
            UserConfig.Builder builder = new UserConfig.Builder();
            if (!TextUtils.isEmpty(userId)) {
                loginWithUserId(userId);
            }
            if (!TextUtils.isEmpty(userName)) {
                builder.setUserName(userName);
            }
            if(!TextUtils.isEmpty(serverId)){
                builder.setServerId(serverId);
            }
            if(!TextUtils.isEmpty(userTags)){
                builder.setUserTags(userTags);
            }
            if(!TextUtils.isEmpty(customData)){
                builder.setCustomData(customData);
            }
            if(!TextUtils.isEmpty(mAvatarUrl)){
                builder.setAvatarUrl(mAvatarUrl);
            }
            AIHelpSupport.updateUserInfo(builder.build());
        } catch (Throwable t) {
            if (sandbox) {
                Log.e(TAG, "updateUserInfo, Throwable: " + t.toString());
            }
        }
    }

    public static void loginWithUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        AIHelpSupport.login(userId);
    }

    /**
     * Expects JSON such as {"userId":"u"} and logs in through LoginConfig, unlike loginWithUserId,
     * which passes the plain string.
     */
    public static void login(String parameters) {
        if (TextUtils.isEmpty(parameters)) {
            Log.e(TAG, "login, parameters is null or Empty");
            return;
        }

        String userId = "";
        try {
            JSONObject jsonObject = new JSONObject(parameters);

            userId = jsonObject.optString("userId");
        } catch (Throwable t) {
            if (sandbox) {
                Log.e(TAG, "login, Throwable: " + t.toString());
            }
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            if (sandbox) {
                Log.e(TAG, "login, userId is null or Empty");
            }
            return;
        }

        AIHelpSupport.login(new LoginConfig.Builder().setUserId(userId).build());
    }

    public static void showElvaChatServiceOPFrom2dx(String appid, String userName, String userID, String language, int serverid, String loginCountry, HashMap<String, Object> messages) {
        // Integer.MAX_VALUE is passed as the default entranceId.
        showElvaChatServiceOPFrom2dx(appid, userName, userID, language, serverid, loginCountry, messages, Integer.MAX_VALUE);
    }

    public static void showElvaChatServiceOPFrom2dx(String appid, String userName, String userID, String language, int serverid, String loginCountry, HashMap<String, Object> messages, int entranceId) {
        String entranceIdStr = "";
        String anotherWelcomeText = "";
        // The server id is sent as its decimal string, for example 12 becomes "12".
        updateUserInfo(userID,userName,""+serverid,messages);
        try {
            // The value under anotherWelcomeText becomes the entrance id, and the value under
            // WelcomeMessage becomes the welcome text.
            if (messages.containsKey("anotherWelcomeText")) {
                entranceIdStr = messages.get("anotherWelcomeText").toString();
            }
            if (messages.containsKey("WelcomeMessage")) {
                anotherWelcomeText = messages.get("WelcomeMessage").toString();
            }
        } catch (Throwable t) {
            if (sandbox) {
                Log.e(TAG, "showElvaChatServiceOPFrom2dx, anotherWelcomeText, Throwable: " + t.toString());
            }
        }

        try {
            ApiConfig.Builder builder = new ApiConfig.Builder();
            if (!TextUtils.isEmpty(entranceIdStr)) {
                builder.setEntranceId(entranceIdStr);
            }
            if(!TextUtils.isEmpty(anotherWelcomeText)){
                builder.setWelcomeMessage(anotherWelcomeText);
            }

            AIHelpSupport.show(builder.build());
        } catch (Throwable t) {
            if (sandbox) {
                Log.e(TAG, "showElvaChatServiceOPFrom2dx, Throwable: " + t.toString());
            }
        }
    }

    public static void setUserId(String userId) {
        // Passing null for the other fields means only this field is sent, because updateUserInfo
        // skips empty values.
        updateUserInfo(userId,null,null,null,null);
    }

    public static void setUserName(String userName) {
        updateUserInfo(null,userName,null,null,null);
    }

    public static void setName(String nickName) {
    }

    public static void setAppId(String appid) {
    }

    public static void setServerId(int serverid) {
        updateUserInfo(null,null,""+serverid,null,null);
    }

    public static void setSDKLanguage(String language) {
        if (TextUtils.isEmpty(language)) {
            return;
        }

        try {
            AIHelpSupport.updateSDKLanguage(language);
        } catch (Throwable t) {
            if (sandbox) {
                Log.e(TAG, "setSDKLanguage, Throwable: " + t.toString());
            }
        }
    }

    public static void uninstall() {
        try {
            // Listeners are unregistered before uninstall so none stay registered afterwards.
            removeEvent();
            AIHelpSupport.uninstall();
        } catch (Throwable t) {
            if (sandbox) {
                Log.e(TAG, "uninstall, Throwable: " + t.toString());
            }
        }
    }

    public static void setUrlParams(String params) {
        mUrlParams = params;
    }

    public static void setAvatarUrl(String url) {
        mAvatarUrl = url;
    }

    public static void setEvaluateStar(int star) {
    }

    public static void useDevice() {
    }

    private static void internalInit(Activity activity, String gameObjectName, String domain, String appId, String language) {
        try {
            // An empty language falls back to the SDK overload without a language.
            if (TextUtils.isEmpty(language)) {
                AIHelpSupport.initialize(activity, domain, appId);
            } else {
                AIHelpSupport.initialize(activity, domain, appId, language);
            }

            // Removing first keeps one listener per event type across repeated init calls.
            if (mIsSetEventCallback) {
                removeEvent();
            }

            addEvent(activity, gameObjectName);
        } catch (Throwable t) {
            if (sandbox) {
                Log.e(TAG, "internalInit, Throwable: " + t.toString());
            }
        }
    }

    private static void addEvent(final Activity activity, final String gameObjectName) {
        AIHelpSupport.registerAsyncEventListener(EventType.INITIALIZATION, new AsyncEventListener() {
            @Override
            public void onAsyncEventReceived(String data, Acknowledgment ack) {
                SendUnityMessage(gameObjectName, "OnInitSuccess", data);
            }
        });

        AIHelpSupport.registerAsyncEventListener(EventType.URL_CLICK, new AsyncEventListener() {
            @Override
            public void onAsyncEventReceived(String data, Acknowledgment ack) {
                if (sandbox) {
                    Log.d(TAG, "addEvent, onAsyncEventReceived, URL_CLICK, " + data);
                }

                try {
                    JSONObject jsonObject = new JSONObject(data);

                    String url = jsonObject.optString("url");

                    // App-invite URLs with this prefix close the support UI and go to Unity
                    // instead of being opened.
                    if (url != null && url.startsWith("https://aihelp/appinvites")) {
                        if (AIHelpSupport.isAIHelpShowing()) {
                            AIHelpSupport.close();
                        }
                        SendUnityMessage(gameObjectName, "OnAsyncURLClickEventReceived", url);
                        return;
                    }

                    // Example: with mUrlParams "&a=1", a URL containing intercept-click=true is
                    // shown again inside the SDK with "&a=1" appended. Every other URL is opened
                    // with ACTION_VIEW.
                    if (url.contains("intercept-click=true") && !TextUtils.isEmpty(mUrlParams)) {
                        String urlWithParams = url + mUrlParams;
                        AIHelpSupport.showUrl(urlWithParams);
                    } else {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);
                    }
                } catch (Throwable t) {
                    if (sandbox) {
                        Log.e(TAG, "EventType.URL_CLICK, Throwable: " + t.toString());
                    }
                }
            }
        });

        AIHelpSupport.registerAsyncEventListener(EventType.USER_LOGIN, new AsyncEventListener() {
            @Override
            public void onAsyncEventReceived(String data, Acknowledgment ack) {
                try {
                    JSONObject jsonObject = new JSONObject(data);

                    // A missing code reads as -100. Any code other than 1 is only logged as a
                    // warning.
                    int code = jsonObject.optInt("code", -100);
                    String message = jsonObject.optString("message");

                    if (code != 1) {
                        if (sandbox) {
                            Log.w(TAG, "EventType.USER_LOGIN error, code: " + code + ", message: " + message);
                        }
                    }
                } catch (Throwable t) {
                    if (sandbox) {
                        Log.e(TAG, "EventType.USER_LOGIN, Throwable: " + t.toString());
                    }
                }
            }
        });

        mIsSetEventCallback = true;
    }

    private static void removeEvent() {
        AIHelpSupport.unregisterAsyncEventListener(EventType.INITIALIZATION);
        AIHelpSupport.unregisterAsyncEventListener(EventType.URL_CLICK);
        AIHelpSupport.unregisterAsyncEventListener(EventType.USER_LOGIN);
        mIsSetEventCallback = false;
    }

    /**
     * Reflection avoids a compile-time dependency on Unity, and a missing UnityPlayer is caught. A
     * null message is sent as an empty string. The method is static, so the object passed to
     * invoke is ignored.
     */
    private static void SendUnityMessage(String gameObjectName, String functionName, String message) {
        if (TextUtils.isEmpty(gameObjectName)) {
            return;
        }
        if (TextUtils.isEmpty(functionName)) {
            return;
        }
        try {
            if (message == null) {
                message = "";
            }

            Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");

            Method unitySendMessageMethod = clazz.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
            unitySendMessageMethod.setAccessible(true);
            unitySendMessageMethod.invoke(clazz, gameObjectName, functionName, message);
        } catch (Throwable t) {
            if (sandbox) {
                Log.e(TAG, "SendUnityMessage, Throwable: " + t.toString());
            }
        }
    }
}
