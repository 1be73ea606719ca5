/*
 * Bridges a Unity game to Facebook login, sharing, invites, Graph and game requests, event logging
 * and live streaming, all through static methods. Social calls go to one ShareFacebook instance,
 * which InitFacebook creates once. Live-stream calls reach FacebookStreamManager by reflection on
 * its name, so if that class is missing they only log a warning and return defaults. Results reach
 * Unity through UnityBridge.sendMessage, addressed to the game object named in
 * SetFacebookCallback. Call InitFacebook and then SetFacebookCallback first, because most entry
 * points return early while the ShareFacebook instance is null.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds all state in static fields, so the whole process shares one Facebook session, one
 * receiving game object and one live state, whichever activity or thread makes the call.
 */
public class FacebookManager {
    private static final String TAG = "FaceBookManager";

    /**
     * Values that GetLiveState can return: in this class the state is set to STATE_LIVE only by a
     * successful start callback, and set back to STATE_INVALID by StopLive.
     */
    public static final int STATE_INVALID = 0;
    public static final int STATE_UPCOMING = 1;
    public static final int STATE_LIVE = 2;

    //----- start live error code -----
    private static final int INIT_ERROR_BUILD_VERSION_CODE_LOW = 21;
    /**
     * InitStream returns this when the stream manager class cannot be loaded or its InitStream
     * call fails.
     */
    private static final int INIT_ERROR_EASY_RTMP_LIBRARY_SO = 1;
    //----- end live error code -----

    private static ShareFacebook staticFacebook;
    /**
     * Set on every InitFacebook call, even the rejected second one, and used as the host activity
     * for the video ShareDialog in Share.
     */
    private static Activity m_activity;
    /**
     * Unity object that receives OnCreateLive, OnStartLive and OnStopLive; while it is null or
     * empty those callbacks send nothing.
     */
    private static String mGameObjectName;
    /**
     * Defaults to 0, which is STATE_INVALID, until a start callback succeeds.
     */
    private static int mCurrentLiveState;
    // for facebook share callback on activity result
    private static CallbackManager callbackManager;

    //----share type
    private static String SHARE_TYPE_LINK = "1";
    /**
     * Share compares shareType only against SHARE_TYPE_VIDEO; every other value goes to
     * ShareFacebook.share with the whole map.
     */
    private static String SHARE_TYPE_VIDEO = "2";
    private static String SHARE_TYPE_LOCAL_IMAGE = "3";
    private static String SHARE_TYPE_LOCAL_VIDEO = "4";

    //---- start event data key
    public static final String EVENT_DATA_KEY_ID = "id";
    /**
     * Keys accepted by GetEventDataValue, matched exactly; any other key yields an empty string.
     */
    public static final String EVENT_DATA_KEY_TITLE = "title";
    public static final String EVENT_DATA_KEY_DESCRIPTION = "description";
    public static final String EVENT_DATA_KEY_THUMBURI = "thumbUri";
    public static final String EVENT_DATA_KEY_INGESTIONADDRESS = "ingestionAddress";
    public static final String EVENT_DATA_KEY_WATCHURI = "watchUri";
    //---- end event data key

    //---- start error code ---
    public static final String ERROR_CONNECT_FAILED = "ERROR_CONNECT_FAILED";
    /**
     * Error names, public so that callers can compare them with messages they receive.
     */
    public static final String ERROR_NO_ACCOUNT = "ERROR_NO_ACCOUNT";
    //---- end error code ---

    /**
     * Initialize facebook
     * **/
    public static void InitFacebook(Activity activity, String appID, String permission){
        try{
            // The update of m_activity on the next line comes before the null check, so a second
            // call still replaces the activity used for share dialogs.
            if(Utile.isDebug())Utile.LogDebug(TAG, "InitFacebook, appID: " + appID + ", permission: " + permission);
            m_activity = activity;
            if(staticFacebook == null){
                // Created only once, so later calls keep the first app ID and permission.
                staticFacebook = new ShareFacebook(activity);
                staticFacebook.configDeveloperInfo(appID, permission);
                // The dialogs answer through the game activity's results.
                MobaGameUnityActivity.AddGameActivityEventListener(new GameActivityEventListener() {
                    @Override
                    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                        // Registering here, inside the one-time branch, means each activity result
                        // is forwarded exactly once, and only after InitFacebook has run.
                        FacebookManager.onActivityResult(requestCode, resultCode, data);
                    }
                });
            }
            else{
                // A repeated call changes nothing except m_activity and registers no second
                // listener.
                if(Utile.isDebug())Utile.LogError(TAG, "InitFacebook, error: Twice");
            }
        }
        catch(Throwable e){
            if(Utile.isDebug())Utile.LogError(TAG, "InitFacebook, error: " + e.toString());
        }
    }

    public static int InitStream(Activity activity){
        // Starts as the library error code and changes only if the reflective call returns; for
        // example, a returned Integer 0 becomes "0" and then 0.
        int re = INIT_ERROR_EASY_RTMP_LIBRARY_SO;

        try {
            // Class.forName throws when the class is absent, so control jumps to the catch and the
            // default code is returned.
            Class cls = Class.forName("com.privotix.unityplugin.FacebookStreamManager");
            // The static method ignores the receiver argument; the result is converted through
            // toString so that any boxed numeric type parses.
            if(cls != null) re = Integer.parseInt(cls.getDeclaredMethod("InitStream", Activity.class).invoke(cls, activity).toString());
        } catch (Throwable e) {
            if(Utile.isDebug())Utile.LogWarn(TAG, "InitStream, Throwable: " + e.toString());
        }

        return re;
    }

    public static void InitEasyRTMP(String cdnFormat){
        try{
            Class cls = Class.forName("com.privotix.unityplugin.FacebookStreamManager");
            // Passes the format string straight through; a failure is only logged in debug builds.
            if(cls != null) cls.getDeclaredMethod("InitEasyRTMP", String.class).invoke(cls, cdnFormat);
        }
        catch(Throwable e){
            if(Utile.isDebug()) Utile.LogWarn(TAG, "InitEasyRTMP, Throwable: " + e.toString());
        }
    }

    public static void CreateLive(String title, String description){
        if(staticFacebook == null){
            if(Utile.isDebug())Utile.LogError(TAG, "CreateLive, shareFacebook is null");
            // Reports the failure back to Unity, so the game still gets an OnCreateLive answer
            // when Facebook was never initialized.
            FacebookManager.onCreateLiveCallback(false, "not init facebook");
            return;
        }

        staticFacebook.startCreateLiveEvent(title, description);
    }

    //---- start callback function ----
    public static void onCreateLiveCallback(boolean isSuccess, String error)
    {
        // Called with the outcome of live-event creation; the message sent to Unity is empty only
        // on success.
        if(Utile.isDebug())Utile.LogDebug(TAG, "onCreateLiveCallback, success: " + isSuccess + ", errorMsg: " + error);
        if(mGameObjectName == null || mGameObjectName.isEmpty())
        {
            if(Utile.isDebug())Utile.LogError(TAG, "onCreateLiveCallback, mGameObjectName is null ");
            return;
        }

        // A failure with no text gets a default message, so the game never reads an empty error as
        // success.
        if(!isSuccess && (error == null || error.isEmpty())) error = new String(TAG + ", onCreateLiveCallback, error: undefined error");
        // A success with no text is turned into "" so that the Unity message is never null.
        if(error == null || error.isEmpty()) error = "";

        UnityBridge.sendMessage(mGameObjectName, "OnCreateLive", error);
    }

    public static void onStartLiveCallback(boolean isSuccess, String error){
        if(Utile.isDebug())Utile.LogDebug(TAG, "onStartLiveCallback, success: " + isSuccess + ", errorMsg: " + error);
        // The state is updated before the receiver check, so GetLiveState reports live even when
        // no game object is set.
        if(isSuccess) mCurrentLiveState = STATE_LIVE;
        if(mGameObjectName == null || mGameObjectName.isEmpty())
        {
            if(Utile.isDebug())Utile.LogError(TAG, "onStartLiveCallback, mGameObjectName is null ");
            return;
        }

        if(!isSuccess && (error == null || error.isEmpty())) error = new String(TAG + ", onStartLiveCallback, error: undefined error");
        if(error == null || error.isEmpty()) error = "";

        UnityBridge.sendMessage(mGameObjectName, "OnStartLive", error);
    }

    public static void onStopLiveCallback(boolean isSuccess, String error){
        // Unlike the other callbacks, this one returns before logging when no receiver is set.
        if(mGameObjectName == null || mGameObjectName.isEmpty()) return;

        // Only failures get a default message here; a success passes its error argument through
        // unchanged.
        if(!isSuccess && (error == null || error.isEmpty())) error = new String(TAG + ", onStopLiveCallback, error: undefined error");
        if(Utile.isDebug())Utile.LogDebug(TAG, "onStopLiveCallback, success: " + isSuccess + ", errorMsg: " + error);

        UnityBridge.sendMessage(mGameObjectName, "OnStopLive", error);
    }
    //---- end callback function ----

    //---- start live ----
    public static void StartLive(){
        if(Utile.isDebug())Utile.LogDebug(TAG, "StartLive");

        // Only StartLive requires InitFacebook; the other stream controls go straight to the
        // reflective call.
        if(staticFacebook == null){
            if(Utile.isDebug())Utile.LogError(TAG, "StartLive, shareFacebook is null");
            return;
        }

        try{
            Class cls = Class.forName("com.privotix.unityplugin.FacebookStreamManager");
            // Looked up by name with no parameter types, so it matches only a no-argument static
            // StartLive.
            if(cls != null) cls.getDeclaredMethod("StartLive").invoke(cls);
        }
        catch(Throwable e){
            if(Utile.isDebug()) Utile.LogWarn(TAG, "StartLive, Throwable: " + e.toString());
        }
    }

    public static void PauseLive(){
        try{
            Class cls = Class.forName("com.privotix.unityplugin.FacebookStreamManager");
            // Any failure, including a missing class, is swallowed, so the game gets no sign that
            // the pause did nothing.
            if(cls != null) cls.getDeclaredMethod("PauseLive").invoke(cls);
        }
        catch(Throwable e){
            if(Utile.isDebug()) Utile.LogWarn(TAG, "PauseLive, Throwable: " + e.toString());
        }
    }

    public static boolean IsStreaming()
    {
        // Stays false when the class or method is missing or the call throws.
        boolean re = false;
        try{
            Class cls = Class.forName("com.privotix.unityplugin.FacebookStreamManager");
            // Boolean.parseBoolean returns true only for the text "true" in any case, so a
            // null-free result of any other text reads as not streaming.
            if(cls != null) re = Boolean.parseBoolean(cls.getDeclaredMethod("IsStreaming").invoke(cls).toString());
        }
        catch(Throwable e){
            if(Utile.isDebug()) Utile.LogWarn(TAG, "IsStreaming, Throwable: " + e.toString());
        }

        return re;
    }

    public static int GetLiveState(){
        // Read straight from the static field, with no call to the stream manager, so it can
        // differ from IsStreaming.
        return mCurrentLiveState;
    }

    public static void ResumeLive(){
        try{
            Class cls = Class.forName("com.privotix.unityplugin.FacebookStreamManager");
            if(cls != null) cls.getDeclaredMethod("ResumeLive").invoke(cls);
        }
        catch(Throwable e){
            if(Utile.isDebug()) Utile.LogWarn(TAG, "ResumeLive, Throwable: " + e.toString());
        }
    }

    public static void StopLive(){
        // The state is reset and Unity is told of a successful stop before the stream manager is
        // asked to stop, so OnStopLive arrives even if that call then fails.
        mCurrentLiveState = STATE_INVALID;
        onStopLiveCallback(true, "");
        try{
            Class cls = Class.forName("com.privotix.unityplugin.FacebookStreamManager");
            if(cls != null) cls.getDeclaredMethod("StopLive").invoke(cls);
        }
        catch(Throwable e){
            if(Utile.isDebug()) Utile.LogWarn(TAG, "StopLive, Throwable: " + e.toString());
        }
    }

    public static void SetMicrophoneMute(boolean isMute)
    {
        try{
            Class cls = Class.forName("com.privotix.unityplugin.FacebookStreamManager");
            // The lookup uses the boxed parameter type Boolean.class, and isMute is autoboxed to
            // match when invoked.
            if(cls != null) cls.getDeclaredMethod("SetMicrophoneMute", Boolean.class).invoke(cls, isMute);
        }
        catch(Throwable e){
            if(Utile.isDebug()) Utile.LogWarn(TAG, "SetMicrophoneMute, Throwable: " + e.toString());
        }
    }

    public static FbEventData GetLiveEventData(){
        FbEventData re = null;
        // Returns null both before InitFacebook and when ShareFacebook holds no current event.
        if(staticFacebook != null) re = staticFacebook.GetLiveEventData();
        return re;
    }

    public static String GetEventDataValue(String key){
        if(Utile.isDebug())Utile.LogDebug(TAG, "GetEventDataValue, key: " + key);
        // Every early exit returns this empty string rather than null.
        String re = "";

        if(key == null || key.isEmpty()) return re;
        if(staticFacebook == null){
            if(Utile.isDebug())Utile.LogError(TAG, "GetEventDataValue, key: " + key + ", shareFacebook is null");
            return re;
        }

        FbEventData liveEventData = staticFacebook.GetLiveEventData();
        if(liveEventData == null){
            if(Utile.isDebug())Utile.LogError(TAG, "GetEventDataValue, key: " + key + ", current live event is null");
            return re;
        }

        // Each branch reads one field of the current event; for example, the key "watchUri"
        // returns getWatchUrl(). An unknown key leaves the result as "" and logs it only in debug
        // builds.
        if(key.contentEquals(EVENT_DATA_KEY_ID)) re = liveEventData.getId();
        else if(key.contentEquals(EVENT_DATA_KEY_TITLE)) re = liveEventData.getTitle();
        else if(key.contentEquals(EVENT_DATA_KEY_DESCRIPTION)) re = liveEventData.getDescription();
        else if(key.contentEquals(EVENT_DATA_KEY_THUMBURI)) re = liveEventData.getThumbUrl();
        else if(key.contentEquals(EVENT_DATA_KEY_INGESTIONADDRESS)) re = liveEventData.getIngestionAddress();
        else if(key.contentEquals(EVENT_DATA_KEY_WATCHURI)) re = liveEventData.getWatchUrl();
        else if(Utile.isDebug())Utile.LogError(TAG, "GetEventDataValue, key: " + key + ", not defined");

        return re;
    }

    public static void SetCdnFormat(String format){
    }

    public static void setFPS(int fps){
        try{
            Class cls = Class.forName("com.privotix.unityplugin.FacebookStreamManager");
            // The parameter type is Integer.class, so the int argument is boxed to match;
            // setBitrate and setIFrameInterval use the same pattern.
            if(cls != null) cls.getDeclaredMethod("setFPS", Integer.class).invoke(cls, fps);
        }
        catch(Throwable e){
            if(Utile.isDebug()) Utile.LogWarn(TAG, "setFPS, Throwable: " + e.toString());
        }
    }

    public static void setBitrate(int rate){
        try{
            Class cls = Class.forName("com.privotix.unityplugin.FacebookStreamManager");
            if(cls != null) cls.getDeclaredMethod("setBitrate", Integer.class).invoke(cls, rate);
        }
        catch(Throwable e){
            if(Utile.isDebug()) Utile.LogWarn(TAG, "setBitrate, Throwable: " + e.toString());
        }
    }

    public static void setIFrameInterval(int value) {
        try{
            Class cls = Class.forName("com.privotix.unityplugin.FacebookStreamManager");
            if(cls != null) cls.getDeclaredMethod("setIFrameInterval", Integer.class).invoke(cls, value);
        }
        catch(Throwable e){
            if(Utile.isDebug()) Utile.LogWarn(TAG, "setIFrameInterval, Throwable: " + e.toString());
        }
    }

    public static void setScreenScale(float scale) {
        try{
            Class cls = Class.forName("com.privotix.unityplugin.FacebookStreamManager");
            // Matched by the boxed Float parameter, with the float autoboxed on invoke.
            if(cls != null) cls.getDeclaredMethod("setScreenScale", Float.class).invoke(cls, scale);
        }
        catch(Throwable e){
            if(Utile.isDebug()) Utile.LogWarn(TAG, "setScreenScale, Throwable: " + e.toString());
        }
    }
    //---- end live ----

    public static void SetFacebookCallback(String gameObjectName){
        try {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "SetFacebookCallback, gameObjectName: " + gameObjectName);
            // Stored before the null check, so the live callbacks in this class can reach Unity
            // even when ShareFacebook does not exist yet.
            mGameObjectName = gameObjectName;

            if (staticFacebook == null) {
                if (Utile.isDebug()) Utile.LogError(TAG, "SetFacebookCallback, error: staticFacebook is null");
                return;
            }

            // ShareFacebook receives the name only if it already exists, so calling this before
            // InitFacebook leaves it without a receiver.
            staticFacebook.setGameObjectName(gameObjectName);
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "SetFacebookCallback, error: " + e.toString());
        }
    }

    public static String GetFaceBookValue(String keyname){
        try{
            if (Utile.isDebug()) Utile.LogDebug(TAG, "GetFaceBookValue, key: " + keyname);
            if (staticFacebook == null) {
                if(Utile.isDebug()) Utile.LogError(TAG, "GetFaceBookValue, error: staticFacebook is null");
                return "";
            }

            // Any exception in the lookup turns into an empty string in the catch below.
            return staticFacebook.getValue(keyname);
        }
        catch (Throwable e){
            if (Utile.isDebug()) Utile.LogError(TAG, "GetFaceBookValue, error: " + e.toString());
            return "";
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        try {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
            // This manager exists only after a video share has been shown, so it receives results
            // only from then on.
            if(callbackManager != null){
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }

            if (staticFacebook == null) return;

            // Both receivers get every result; each is expected to act only on the request codes
            // that belong to it.
            staticFacebook.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "onActivityResult, error: " + e.toString());
        }
    }

    public static void FacebookLogin(){
        try {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "FacebookLogin");
            if (staticFacebook == null) {
                if (Utile.isDebug()) Utile.LogError(TAG, "FacebookLogin, error: staticFacebook is null");
                return;
            }

            staticFacebook.login();
        }
        catch (Throwable e){
            if (Utile.isDebug()) Utile.LogError(TAG, "FacebookLogin, error: " + e.toString());
            // Turns an exception into a login-failed report, so the game is not left waiting for a
            // login answer.
            if(staticFacebook != null) staticFacebook.sendLoginFailed(e.toString());
        }
    }

    public static void FacebookLogout(){
        try {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "FacebookLogout");
            if (staticFacebook == null) {
                if (Utile.isDebug()) Utile.LogError(TAG, "FacebookLogout, error: staticFacebook is null");
                return;
            }

            staticFacebook.logout();
        }
        catch (Throwable e){
            if (Utile.isDebug()) Utile.LogError(TAG, "FacebookLogout, error: " + e.toString());
        }
    }

    public static void SetFacebookPicture(String package_name)
    {
        try {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "SetFacebookPicture");
            if (staticFacebook == null) {
                if (Utile.isDebug()) Utile.LogError(TAG, "FacebookLogout, error: staticFacebook is null");
                return;
            }

            // A null or empty package name is ignored with no log and no callback.
            if(package_name == null || package_name.isEmpty()) return;

            staticFacebook.setPicture(package_name);
        }
        catch (Throwable e){
            if (Utile.isDebug()) Utile.LogError(TAG, "SetFacebookPicture, error: " + e.toString());
        }
    }

    public static void FacebookLike(String facebookId, String message, String link){
        try {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "FacebookLike, title: " + facebookId + ", content: " + message + ", url: " + link);
            if (staticFacebook == null) {
                if (Utile.isDebug()) Utile.LogError(TAG, "FacebookLike, error: staticFacebook is null");
                return;
            }

            staticFacebook.Like(facebookId, message, link);
        }catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "FacebookLike, error: " + e.toString());
        }
    }

    public static void SendGraphRequest(String httpMethod, String graphPath, HashMap<String, String> metaData){
        try {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "SendGraphRequest, httpMethod: " + httpMethod + ", action: " + graphPath + ", metaData: " + metaData.toString());
            if (staticFacebook == null) {
                if (Utile.isDebug()) Utile.LogError(TAG, "SendGraphRequest, error: staticFacebook is null");
                return;
            }

            // The HTTP method, path and parameters are passed through unchanged; any result
            // handling happens inside ShareFacebook.
            staticFacebook.doGraphRequest(httpMethod, graphPath, metaData);
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "SendGraphRequest, error: " + e.toString());
        }
    }

    public static void SendGameRequest(HashMap<String, String> metaData){
        try {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "SendGameRequest, metaData: " + metaData.toString());
            if (staticFacebook == null) {
                if (Utile.isDebug()) Utile.LogError(TAG, "SendGameRequest, error: staticFacebook is null");
                return;
            }

            // Copies the string map into JSON; org.json removes a key when it is put with a null
            // value, so null entries are dropped rather than sent.
            JSONObject params = new JSONObject();
            for(Map.Entry<String, String> pair : metaData.entrySet())
            {
                String key = pair.getKey();
                String value = pair.getValue();
                params.put(key, value);
            }

            staticFacebook.sendGameRequest(params);
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "SendGameRequest, error: " + e.toString());
        }
    }

    public static void InviteFriends(String appLinkUrl, String previewImageUrl){
        try {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "InviteFriends, appLinkUrl: " + appLinkUrl + ", previewImageUrl: " + previewImageUrl);
            if (staticFacebook == null) {
                if (Utile.isDebug()) Utile.LogError(TAG, "InviteFriends, error: staticFacebook is null");
                return;
            }

            // The two-argument form carries no promotion text or code; the method below passes
            // both on as well.
            staticFacebook.Invite(appLinkUrl, previewImageUrl);
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "InviteFriends, error: " + e.toString());
        }
    }

    public static void InviteFriendsWithPromotionDetails(String appLinkUrl, String previewImageUrl,String promotionText, String promotionCode){
        try {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "InviteFriendsWithPromotionDetails, appLinkUrl: " + appLinkUrl + ", previewImageUrl: " + previewImageUrl + ", promotionText: " + promotionText + ", promotionCode: " + promotionCode);
            if (staticFacebook == null) {
                if (Utile.isDebug()) Utile.LogError(TAG, "InviteFriendsWithPromotionDetails, error: staticFacebook is null");
                return;
            }

            staticFacebook.Invite(appLinkUrl, previewImageUrl, promotionText, promotionCode);
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "InviteFriendsWithPromotionDetails, error: " + e.toString());
        }
    }

    public static void AskHelp(String linkUrl, String message){
        try {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "AskHelp, appLinkUrl: " + linkUrl + ", previewImageUrl: " + message);
            if (staticFacebook == null) {
                if (Utile.isDebug()) Utile.LogError(TAG, "AskHelp, error: staticFacebook is null");
                return;
            }

            // The link and message go straight to ShareFacebook.AskHelp; the debug log above uses
            // other labels for them.
            staticFacebook.AskHelp(linkUrl, message);
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "AskHelp, error: " + e.toString());
        }
    }

    public static void Share(HashMap<String, String> shareParams){
        try {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "Share, shareParams: " + shareParams.toString());
            if (staticFacebook == null) {
                if (Utile.isDebug()) Utile.LogError(TAG, "Share, error: staticFacebook is null");
                return;
            }

            String shareType = null;
            Uri shareMediaUri = null;
            // HashMap order is unspecified, so if several keys contain "url", whichever is visited
            // last decides the media path.
            for(String k : shareParams.keySet())
            {
                // String.valueOf turns a null value into the text "null", so a null url becomes a
                // file named "null".
                String v = String.valueOf(shareParams.get(k));
                if(k.contains("url")) {
                    File file = new File(v);
                    // The value is treated as a local file path, not a web URL; with no url key
                    // the URI stays null and is still given to the video builder.
                    shareMediaUri = Uri.fromFile(file);
                }
                if(k.contains("shareType")) shareType = v;
            }

            // shareType is a substring match, so any value containing "2" takes the video path. If
            // no key contains "shareType", shareType stays null and the full map is passed to
            // ShareFacebook.share like any other type.
            if (shareType != null && shareType.contains(SHARE_TYPE_VIDEO)){
                ShareVideo shareVideo = new ShareVideo.Builder().setLocalUrl(shareMediaUri).build();
                ShareMediaContent shareMediaContent = new ShareMediaContent.Builder().addMedium(shareVideo).build();

                ShareDialog shareDialog = new ShareDialog(m_activity);
                // Created once and reused by later video shares; onActivityResult forwards results
                // to it so that the dialog callback runs.
                if(callbackManager == null){
                    callbackManager = CallbackManager.Factory.create();
                }
                shareDialog.registerCallback(
                        callbackManager,
                        new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {
                                // The video share outcome is only logged; no message goes to Unity
                                // for success, cancel or error.
                                if (Utile.isDebug())Utile.LogDebug(TAG, "debugzed, facebookshare onSuccess: " + result.toString());
                            }

                            @Override
                            public void onCancel() {
                                if (Utile.isDebug())Utile.LogDebug(TAG, "debugzed, facebookshare onCancel: ");
                            }

                            @Override
                            public void onError(FacebookException error) {
                                if (Utile.isDebug())Utile.LogDebug(TAG, "debugzed, facebookshare onError: " + error.toString());
                            }
                        });
                shareDialog.show(shareMediaContent);
            }
            else{
                // Link, image and other non-video types are handled entirely by ShareFacebook from
                // the raw parameter map.
                staticFacebook.share(shareParams);
            }

        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "Share, error: " + e.toString());
        }
    }

    public static void LogEvent(HashMap<String, String> eventParams){
        try {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "LogEvent, eventParams: " + eventParams.toString());
            if (staticFacebook == null) {
                if (Utile.isDebug()) Utile.LogError(TAG, "LogEvent, error: staticFacebook is null");
                return;
            }

            // The map is handed over unchanged; parsing of event names and values is left to
            // ShareFacebook.logEvent.
            staticFacebook.logEvent(eventParams);
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "LogEvent, error: " + e.toString());
        }
    }


    public static void SendToMessage(HashMap<String, String> eventParams){
        try {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "SendToMessage, messageParams: " + eventParams.toString());
            if (staticFacebook == null) {
                if (Utile.isDebug()) Utile.LogError(TAG, "SendToMessage, error: staticFacebook is null");
                return;
            }

            // Forwards the parameters to ShareFacebook.SendToMessage; like the other wrappers, it
            // does nothing when Facebook is not initialized and logs errors only in debug builds.
            staticFacebook.SendToMessage(eventParams);
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "SendToMessage, error: " + e.toString());
        }
    }
}
