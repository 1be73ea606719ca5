/*
 * Bridges game-engine calls to the AIHelp support SDK through static methods, so all state is
 * class-wide. init parses a JSON string, registers extra regions, and initializes the SDK through
 * internalInit, which swaps in a fresh set of async listeners; it can then log the user in. The
 * user-profile setters all end in the five-argument updateUserInfo, which builds a UserConfig and
 * logs in whenever a user id is given. The chat entry point pushes profile data first and then
 * opens the support UI. The sandbox flag set by init gates most error logging, and the URL suffix
 * from setUrlParams is read later by the link-click listener.
 */
package com.weltara.sdk;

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
     * Set only from the init JSON. While it is false, most failures below are swallowed without
     * any log line.
     */
    private static boolean sandbox = false;
    /**
     * True while the three listeners from addEvent are registered, so a repeated init unregisters
     * them before registering new ones.
     */
    private static boolean mIsSetEventCallback = false;

    /**
     * Suffix that the URL_CLICK listener appends to intercepted links. While it is null or empty,
     * every link opens in the system browser instead.
     */
    private static String mUrlParams = null;
    private static String mGameObjectName = null;




    public static void setHostActivity(Activity activity) {
    }

    public static void setName(String nickname) {
    }

    public static void setEvaluateStar(int star) {
    }

    /**
     * Returns an empty string rather than null when the SDK reports null or throws, so callers can
     * use the result directly.
     */
    public static String getSDKVersion() {
        String version = "";
        try {
            String tmp = AIHelpSupport.getSDKVersion();
            if (tmp != null) version = tmp;
        } catch (Throwable t) {
            Log.e(TAG, "getSDKVersion, Throwable: " + t.toString());
        }
        return version;
    }

    public static void useDevice() {
    }

    /**
     * Expects a JSON object in which domain2 and appid_android are required and sandbox, language,
     * gameObjectName, loginCountry and userId are optional; optString turns missing keys into
     * empty strings. Returns without initializing on empty input, malformed JSON, or an empty
     * domain or app key.
     */
    public static void init(Activity activity, String paramJson) {
        if (TextUtils.isEmpty(paramJson)) {
            Log.e(TAG, "init, parameters is null or Empty");
            return;
        }
        String appKey = "";
        String domain = "";
        String language = "";
        String userId = "";
        String loginCountry = "";
        String gameObjectName = "";


        try {
            JSONObject jsonObject = new JSONObject(paramJson);
            // Read first so that logging for the checks below already follows the caller's sandbox
            // choice. If the JSONObject constructor throws, the previous value is kept.
            sandbox = jsonObject.optBoolean("sandbox");
            domain = jsonObject.optString("domain2");
            appKey = jsonObject.optString("appid_android");
            language = jsonObject.optString("language");
            gameObjectName = jsonObject.optString("gameObjectName");
            loginCountry = jsonObject.optString("loginCountry");
            userId = jsonObject.optString("userId");
        } catch (Throwable t) {
            if (sandbox) Log.e(TAG, "init, Throwable: " + t.toString());
            return;
        }

        if (TextUtils.isEmpty(domain)) {
            if (sandbox) Log.e(TAG, "init, domain2 is null or Empty");
            return;
        }

        if (TextUtils.isEmpty(appKey)) {
            if (sandbox) Log.e(TAG, "init, appid_android is null or Empty");
            return;
        }

        // 不是印度用户, 不注册印度
        if (loginCountry.equals("IN")) {
            AIHelpSupport.additionalSupportFor(PublishCountryOrRegion.IN);
        }

        // Region codes are matched exactly and case-sensitively, so "cn" registers nothing.
        // loginCountry is never null here because optString returns an empty string for a missing
        // key.
        if (loginCountry.equals("CN")) {
            AIHelpSupport.additionalSupportFor(PublishCountryOrRegion.CN);
        }

        // gameObjectName may be empty, in which case SendUnityMessage returns early and the
        // initialization event is never forwarded to Unity.
        internalInit(activity, gameObjectName, domain, appKey, language);

        // The login runs as soon as initialize returns, not after the INITIALIZATION event
        // arrives.
        if (!TextUtils.isEmpty(userId)) loginWithUserId(userId);

    }

    public static void registerDeviceToken(String token, boolean aihelpServer) {
    }


    /**
     * Serializes the whole map as JSON custom data and takes the value under custom-tag-game as
     * the user tags. For example, {"custom-tag-game":"vip","level":"7"} gives tags "vip" and
     * custom data holding both entries. A null map forwards null tags and data, so only the id,
     * name and server id are applied.
     */
    public static void updateUserInfo(String userId, String userName, String serverId, HashMap map) {

        if (map == null) {
            updateUserInfo(userId, userName, serverId, null, null);
            return;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(map);

            String userTags = "";
            try {
                // A null key, a non-String key or a non-String value throws here. The loop stops
                // as soon as the tag is found, so the inner catch always leaves userTags empty,
                // and the JSON data is still sent.
                for (Object entry : map.entrySet()) {
                    Map.Entry e = (Map.Entry) entry;
                    String key = (String) e.getKey();
                    String value = (String) e.getValue();

                    if (key.equals("custom-tag-game")) {
                        userTags = value;
                        break;
                    }
                }
            } catch (Throwable t) {
                if (sandbox) Log.e(TAG, "updateUserInfo, custom-tag-game, Throwable: " + t.toString());
            }

            // custom-tag-game stays inside the JSON, so its value is sent both as user tags and as
            // part of the custom data.
            String jsonData = jsonObject.toString();
            updateUserInfo(userId, userName, serverId, userTags, jsonData);

        } catch (Throwable t) {
            if (sandbox) Log.e(TAG, "updateUserInfo, customMap, Throwable: " + t.toString());
        }

    }

    /**
     * Each null or empty argument is skipped, so the builder carries only the fields that were
     * supplied. A non-empty user id goes through AIHelpSupport.login, not the builder, before the
     * update is sent. For example, setServerId(3) sends a config holding only server id "3".
     */
    public static void updateUserInfo(String userId, String userName, String serverId, String userTags, String otherLogins) {

        try {

            UserConfig.Builder builder = new UserConfig.Builder();

            if (!TextUtils.isEmpty(userId)) {
                loginWithUserId(userId);
            }
            if (!TextUtils.isEmpty(userName)) {
                builder.setUserName(userName);
            }
            if (!TextUtils.isEmpty(serverId)) {
                builder.setServerId(serverId);
            }
            if (!TextUtils.isEmpty(userTags)) {
                builder.setUserTags(userTags);
            }
            if (!TextUtils.isEmpty(otherLogins)) {
                builder.setCustomData(otherLogins);
            }

            AIHelpSupport.updateUserInfo(builder.build());
        } catch (Throwable t) {
            if (sandbox) Log.e(TAG, "updateUserInfo, Throwable: " + t.toString());
            return;
        }

    }

    /**
     * Empty ids are ignored. Unlike login(String), this uses the plain string overload of
     * AIHelpSupport.login.
     */
    public static void loginWithUserId(String userId){
        if (TextUtils.isEmpty(userId)) return;

        AIHelpSupport.login(userId);
    }

    /**
     * Takes a JSON object with a userId key and logs in through a LoginConfig. Empty input is
     * logged in every case, while parse errors and an empty userId are logged only in sandbox
     * mode.
     */
    public static void login(String paramJson) {

        if (TextUtils.isEmpty(paramJson)) {
            Log.e(TAG, "login, parameters is null or Empty");
            return;
        }

        String userId = "";

        try {
            JSONObject jsonObject = new JSONObject(paramJson);
            userId = jsonObject.optString("userId");
        } catch (Throwable t) {
            if (sandbox) Log.e(TAG, "login, Throwable: " + t.toString());
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            if (sandbox) Log.e(TAG, "login, userId is null or Empty");
            return;
        }

        LoginConfig.Builder loginBuilder = new LoginConfig.Builder().setUserId(userId);
        AIHelpSupport.login(loginBuilder.build());


    }

    /**
     * Delegates with Integer.MAX_VALUE as cid.
     */
    public static void showElvaChatServiceOPFrom2dx(
            String appKey,
            String roldName,
            String roleId,
            String serverName,
            int serverId,
            String version,
            HashMap<String,Object> data)
    {
        showElvaChatServiceOPFrom2dx(appKey, roldName, roleId, serverName, serverId, version, data, Integer.MAX_VALUE);
    }

    /**
     * Pushes role name, role id and server id as user info through the map overload, so the whole
     * data map also becomes custom data, then opens the support UI. anotherWelcomeText becomes the
     * entrance ID and WelcomeMessage the welcome message, each only when its toString is
     * non-empty.
     */
    public static void showElvaChatServiceOPFrom2dx(
            String appKey,
            String roldName,
            String roleId,
            String serverName,
            int serverId,
            String version,
            /**
             * 额外数据 HashMap, 读取 key: anotherWelcomeText (入口 ID), WelcomeMessage (欢迎语)
             */
            HashMap<String,Object> data,
            int cid)
    {



        // The int server id is sent as its decimal string, so 12 becomes "12".
        ElvaServiceHelper.updateUserInfo(roleId, roldName, String.valueOf(serverId), data);

        String welcomeText = "";
        String welcomeMsg = "";
        try {
            // A null data map, or a present key mapped to null, throws here. The catch keeps
            // whichever text was read before the failure, and the UI still opens.
            if (data.containsKey("anotherWelcomeText")) welcomeText = data.get("anotherWelcomeText").toString();
            if (data.containsKey("WelcomeMessage")) welcomeMsg = data.get("WelcomeMessage").toString();
        } catch (Throwable t) {
            if (sandbox) Log.e(TAG, "showElvaChatServiceOPFrom2dx, anotherWelcomeText, Throwable: " + t.toString());
        }

        try {

            ApiConfig.Builder apiConfigBuilder = new ApiConfig.Builder();
            if (!TextUtils.isEmpty(welcomeText)){

                apiConfigBuilder.setEntranceId(welcomeText);
            }
            if (!TextUtils.isEmpty(welcomeMsg)){

                apiConfigBuilder.setWelcomeMessage(welcomeMsg);
            }

            ApiConfig apiConfig = apiConfigBuilder.build();

            AIHelpSupport.show(apiConfig);


        } catch (Throwable t) {
            if (sandbox) Log.e(TAG, "showElvaChatServiceOPFrom2dx, Throwable: " + t.toString());
        }



    }


    /**
     * Uses the map overload with null, so only this one field is sent and no custom data goes with
     * it.
     */
    public static void setUserId(String userId) {
        ElvaServiceHelper.updateUserInfo(userId, null, null, null);
    }

    public static void setUserName(String userName) {
        ElvaServiceHelper.updateUserInfo(null, userName, null, null);
    }

    public static void setAppId(String appId) {
    }

    public static void setServerId(int serverId) {
        ElvaServiceHelper.updateUserInfo(null, null, String.valueOf(serverId), null);
    }

    public static void setSDKLanguage(String language) {
        if (TextUtils.isEmpty(language)) return;
        try {
            AIHelpSupport.updateSDKLanguage(language);
        } catch (Throwable t) {
            if (sandbox) Log.e(TAG, "setSDKLanguage, Throwable: " + t.toString());
        }
    }

    /**
     * Listeners are removed before the SDK is uninstalled. If removeEvent throws, the shared catch
     * also skips uninstall.
     */
    public static void uninstall() {
        try {
            removeEvent();
            AIHelpSupport.uninstall();
        } catch (Throwable t) {
            if (sandbox) Log.e(TAG, "uninstall, Throwable: " + t.toString());
        }
    }

    /**
     * Stored as given and appended verbatim, so it must carry its own separator. For example,
     * ".../page?intercept-click=true" plus "&lang=en" opens
     * ".../page?intercept-click=true&lang=en".
     */
    public static void setUrlParams(String urlParams) {
        mUrlParams = urlParams;
    }

    /**
     * The language overload is used only when a language was given. Any failure in initialize also
     * skips listener registration.
     */
    private static void internalInit(Activity activity, final String gameObjectName, String domain, String appKey, String language) {
        try {
            if (TextUtils.isEmpty(language)) {
                AIHelpSupport.initialize(activity, domain, appKey);
            } else {
                AIHelpSupport.initialize(activity, domain, appKey, language);
            }


            // Clears the listeners bound to an earlier activity and game object before new ones
            // capture the current ones.
            if (mIsSetEventCallback) removeEvent();

            // addEvent
            addEvent(activity, gameObjectName);
        } catch (Throwable t) {
            if (sandbox) Log.e(TAG, "internalInit, Throwable: " + t.toString());
        }
    }

    /**
     * Registers one listener per event type. Each closure captures the activity and game object of
     * this call, so only a later init can change them.
     */
    private static void addEvent(final Activity activity, final String gameObjectName) {
        // Forwards the SDK's initialization message to OnInitSuccess on the named Unity game
        // object.
        AIHelpSupport.registerAsyncEventListener(EventType.INITIALIZATION, new AsyncEventListener() {
            @Override
            public void onAsyncEventReceived(String message, Acknowledgment acknowledgment) {
                // AIHelpSupport SDK 初始化成功
                SendUnityMessage(gameObjectName, "OnInitSuccess", message);
            }
        });
        AIHelpSupport.registerAsyncEventListener(EventType.URL_CLICK, new AsyncEventListener() { // 设置SDK中超链接的点击事件
            @Override
            public void onAsyncEventReceived(String message, Acknowledgment acknowledgment) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String url = jsonObject.optString("url");

                    // A link goes back to the SDK's own viewer with the suffix only when its URL
                    // contains intercept-click=true and a suffix is set. Every other link,
                    // including intercepted ones with no suffix, goes to an external ACTION_VIEW
                    // intent. A missing url key reads as an empty string, and any failure, such as
                    // no activity handling the intent, is caught below.
                    if (url.contains("intercept-click=true") && !TextUtils.isEmpty(mUrlParams)) {

                        AIHelpSupport.showUrl(url + mUrlParams);

                    } else {

                        Uri uri = Uri.parse(url);
                        //调用系统的浏览器打开它
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);
                    }

                } catch (Throwable t) {
                    if (sandbox) Log.e(TAG, "EventType.URL_CLICK, Throwable: " + t.toString());
                }
            }
        });
        AIHelpSupport.registerAsyncEventListener(EventType.USER_LOGIN, new AsyncEventListener() {
            @Override
            public void onAsyncEventReceived(String message, Acknowledgment acknowledgment) {

                try {
                    JSONObject jsonObject = new JSONObject(message);
                    // A missing code defaults to -100 so it counts as a failure. Only code 1
                    // passes, and failures are only logged, and only in sandbox mode.
                    final int code = jsonObject.optInt("code", -100);
                    final String status = jsonObject.optString("message");
                    if (code != 1) {
                        if (sandbox) Log.w(TAG, "EventType.USER_LOGIN error, code: " + code + ", message: " + status);
                    }
                } catch (Throwable t) {
                    if (sandbox) Log.e(TAG, "EventType.USER_LOGIN, Throwable: " + t.toString());
                }

            }
        });

        // Set only after all three registrations succeed. If one throws, the flag stays false and
        // internalInit's catch takes over.
        mIsSetEventCallback = true;
    }

    /**
     * Called from internalInit and from uninstall.
     */
    private static void removeEvent() {
        // removeEvent
        AIHelpSupport.unregisterAsyncEventListener(EventType.INITIALIZATION);
        AIHelpSupport.unregisterAsyncEventListener(EventType.URL_CLICK);
        AIHelpSupport.unregisterAsyncEventListener(EventType.USER_LOGIN);

        mIsSetEventCallback = false;
    }

    /**
     * Calls UnityPlayer.UnitySendMessage through reflection. An empty game object or function name
     * does nothing, and a null message is sent as an empty string. If the Unity class is absent,
     * the failure is caught and logged only in sandbox mode.
     */
    private static void SendUnityMessage(String gameObject, String functionName, String s) {

        if (TextUtils.isEmpty(gameObject)) return;
        if (TextUtils.isEmpty(functionName)) return;

        try {
            if (s == null) s = "";
            final String className = "com.unity3d.player.UnityPlayer";
            Class cls = Class.forName(className);
            Method method = cls.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);

            method.setAccessible(true);
            // The reflected method is invoked as static, so the Class object passed as receiver is
            // ignored, as null would be.
            method.invoke(cls, gameObject, functionName, s);
        } catch (Throwable t) {
            if (sandbox) Log.e(TAG, "SendUnityMessage, Throwable: " + t.toString());
        }
    }

}
