/*
 * Static entry points, called by name from the Unity side, wrap one shared SocialPGSHelper and
 * forward Play Games requests to it. Init must run first: until it has created the helper, every
 * other call returns without doing anything, and the query methods return false or null. Results
 * come back asynchronously through the UnityPGSListener installed by SetGameObject, which turns
 * each helper callback into a UnityBridge message for the named game object. The deprecated entry
 * points keep the client id in a static field, so InitSocialPGS can apply it once the helper
 * exists.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.text.TextUtils;

import java.util.Map;

@SuppressWarnings("unused")
public class SocialPGS {
    private static final String TAG = "MLSDK-SocialPGS";
    /**
     * Created once by Init and never replaced or cleared; null means no Init call has run yet.
     */
    private static SocialPGSHelper mSocialPGSHelper = null;
    /**
     * Set only by the deprecated Init(Map), which may run before the helper exists; in that case
     * SetClientId only logs, and InitSocialPGS applies this value later.
     */
    private static String sClientId;

    /**
     * Each Unity message carries one string payload, so this adapter sends null values as empty
     * strings and booleans as "1" or "0".
     */
    private static class UnityPGSListener implements SocialPGSHelper.PGSListener {

        private static final String TAG = "MLSDK-UnityPGSListener";
        private final String mGameObject;

        public UnityPGSListener(String gameObject) {
            mGameObject = gameObject;
        }

        @Override
        public void onAuthenticated(boolean isAuthenticated) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "onAuthenticated, " + isAuthenticated);
            UnityBridge.sendMessage(mGameObject, "OnAuthenticated", isAuthenticated ? "1" : "0");
        }

        @Override
        public void onRequestServerSideAccess(String authenticationCode) {
            if (authenticationCode == null)
                authenticationCode = "";

            if (Utile.isDebug())
                Utile.LogDebug(TAG, "onRequestServerSideAccess, " + !TextUtils.isEmpty(authenticationCode));
            UnityBridge.sendMessage(mGameObject, "OnRequestServerSideAccess", authenticationCode);
        }

        @Override
        public void onGetPlayerId(String playerId) {
            if (playerId == null)
                playerId = "";

            if (Utile.isDebug())
                Utile.LogDebug(TAG, "onGetPlayerId, " + playerId);
            UnityBridge.sendMessage(mGameObject, "OnGetPlayerId", playerId);
        }
    }

    @Deprecated
    public static void InitSocialPGS(Activity activity, String gameObject) {
        // The order matters: the helper must exist before SetClientId and SetGameObject, because
        // both do nothing while it is null.
        Init(activity);
        if (!TextUtils.isEmpty(sClientId)) {
            SetClientId(sClientId);
        }
        SetGameObject(gameObject);
    }

    public static void Init(Activity activity) {
        // Repeated calls keep the first helper and ignore the new activity.
        if (mSocialPGSHelper != null)
            return;
        mSocialPGSHelper = new SocialPGSHelper(activity);
    }

    @Deprecated
    public static void Init(Map<String, Object> parameters) {
        if (parameters == null) {

            if (Utile.isDebug())
                Utile.LogError(TAG, "Init, Error: parameters is null");

            return;
        }

        String clientId = "";
        if (parameters.containsKey("clientId")) {
            // Non-string values are sent as their toString text, so {"clientId": 123} gives "123";
            // a missing key leaves the id empty, and the method then returns without storing
            // anything.
            clientId = parameters.get("clientId").toString();
        }

        if (Utile.isDebug())
            Utile.LogDebug(TAG, "Init, clientId: " + clientId);

        if (TextUtils.isEmpty(clientId))
            return;

        sClientId = clientId;
        SetClientId(clientId);
    }

    public static void SetClientId(String clientId) {
        if (mSocialPGSHelper == null) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "SetClientId, PGS sdk is not initialized");
            return;
        }

        mSocialPGSHelper.setClientId(clientId);
    }

    /**
     * An empty or null name detaches the listener, so later results are cached in the helper but
     * not sent; any earlier listener is always replaced.
     */
    public static void SetGameObject(String gameObject) {
        if (mSocialPGSHelper == null) {
            return;
        }

        if (TextUtils.isEmpty(gameObject)) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "SetGameObject, gameObject is null or empty, remove listener");
            mSocialPGSHelper.setPGSListener(null);
        } else {
            mSocialPGSHelper.setPGSListener(new UnityPGSListener(gameObject));
        }
    }

    public static boolean isGooglePlayServicesAvailable() {
        if (mSocialPGSHelper == null) {
            return false;
        }

        return mSocialPGSHelper.isGooglePlayServicesAvailable();
    }

    /**
     * The answer arrives as OnAuthenticated; on success the helper also starts the auth-code and
     * player-id requests, whose answers arrive as further messages.
     */
    public static void IsAuthenticated() {
        if (mSocialPGSHelper == null) {
            return;
        }

        mSocialPGSHelper.isAuthenticated();
    }

    public static void RequestServerSideAccess() {
        if (mSocialPGSHelper == null) {
            return;
        }

        mSocialPGSHelper.requestServerSideAccess();
    }

    public static void GetPlayerId() {
        if (mSocialPGSHelper == null) {
            return;
        }

        mSocialPGSHelper.getPlayerId();
    }

    /**
     * Synchronous alternative to GetPlayerId: returns the id cached by the helper's last lookup,
     * which is null until a lookup has succeeded.
     */
    public static String GetPlayerId2() {
        return mSocialPGSHelper == null ? null : mSocialPGSHelper.getPlayerId2();
    }

    /**
     * Starts the same authentication chain as IsAuthenticated.
     */
    public static void GetPGSInfo() {
        if (mSocialPGSHelper == null) {
            return;
        }

        mSocialPGSHelper.isAuthenticated();
    }

    /**
     * The score is passed as decimal text and parsed to a long by the helper: "1500" submits 1500,
     * while "15.5" submits nothing.
     */
    public static void SubmitScore(String leaderboardID, String score) {
        if (mSocialPGSHelper == null) {
            return;
        }

        mSocialPGSHelper.submitScore(leaderboardID, score);
    }

    /**
     * Like the two screen methods below, this does nothing unless the helper's last authentication
     * check succeeded.
     */
    public static void UnlockAchievement(String achieveID) {
        if (mSocialPGSHelper == null) {
            return;
        }

        mSocialPGSHelper.unlockAchievement(achieveID);
    }

    /**
     * An empty or null id opens the list of all leaderboards.
     */
    public static void ShowLeaderboard(String leaderboardID) {
        if (mSocialPGSHelper == null) {
            return;
        }

        mSocialPGSHelper.showLeaderboard(leaderboardID);
    }

    public static void ShowAchievements() {
        if (mSocialPGSHelper == null) {
            return;
        }

        mSocialPGSHelper.showAchievements();
    }
}
