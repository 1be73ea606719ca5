/*
 * Wraps the TikTok Open SDK login and share flows in a lazily created singleton. init must run
 * first with an activity and a non-empty client key; it builds the AuthApi and ShareApi, passing
 * the ShareApi an advertising ID looked up by reflection. authorize stores a fresh PKCE code
 * verifier and starts app-based authorization, while share turns a JSON description into a
 * ShareRequest whose callback names TikTokEntryActivity. That activity passes each returning
 * intent to handleAuthResponse and handleShare, which report to the listener saved by the latest
 * request and then clear it, so each listener fires at most once.
 */
package com.privotix.sdk.tiktok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.tiktok.open.sdk.auth.AuthApi;
import com.tiktok.open.sdk.auth.AuthRequest;
import com.tiktok.open.sdk.auth.AuthResponse;
import com.tiktok.open.sdk.auth.utils.PKCEUtils;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;
import com.tiktok.open.sdk.share.Format;
import com.tiktok.open.sdk.share.MediaType;
import com.tiktok.open.sdk.share.ShareApi;
import com.tiktok.open.sdk.share.ShareRequest;
import com.tiktok.open.sdk.share.ShareResponse;
import com.tiktok.open.sdk.share.model.Anchor;
import com.tiktok.open.sdk.share.model.BetaFeatures;
import com.tiktok.open.sdk.share.model.LandOption;
import com.tiktok.open.sdk.share.model.MediaContent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TikTok {
    private static final String TAG = "TikTok";

    /**
     * Created by getInstance on first use, without locking.
     */
    private static TikTok mInstance = null;

    /**
     * Set by init and used for resources, file URIs, permission grants and preferences; until then
     * it is null.
     */
    private Activity mActivity = null;

    /**
     * Static so setDebug works before the instance exists; it gates most of the logging here.
     */
    private static boolean mDebug = false;
    private boolean mIsInitialized = false;
    /**
     * Each share or authorize call replaces the pending listener, and the callback helpers null it
     * after the first report.
     */
    private ShareEventListener mShareListener = null;
    private LoginEventListener mLoginListener = null;

    private AuthApi mAuthApi = null;
    private String mClientKey = null;
    private ShareApi mShareApi = null;

    /**
     * Sent as the request state; handleAuthResponse accepts a response only when its state equals
     * this or PROFILE_AUTH_STATE.
     */
    static private final String AUTH_STATE = "TikTok_Auth_Mobaplugin";
    static private final String PROFILE_AUTH_STATE = "TikTok_Profile_Auth_Mobaplugin";
    static private final String SHARE_STATE = "TikTok_Share_Mobaplugin";

    private static final String SP_TikTok = "__TikTok__";
    private static final String SP_KEY_CODE_VERIFIER = "key_code_verifier";

    /**
     * Verifier from the most recent authorize call, also written to preferences; getCodeVerifier
     * reads only this field.
     */
    private String mCurCodeVerifier = null;
    private SharedPreferences mSp;

    /**
     * Static and changed by setRedirectUri; the same value is used to build the request and to
     * parse the response, so both must agree.
     */
    private static String REDIRECT_URL = "https://applink.game.example/ttoauthresponse/";

    public static void setDebug(boolean debug) {
        mDebug = debug;
    }

    public static TikTok getInstance() {
        if (mInstance == null) {
            mInstance = new TikTok();
        }

        return mInstance;
    }

    /**
     * A second call or an empty key returns early. If an SDK constructor throws, mIsInitialized
     * stays false and init can be tried again.
     */
    public void init(Activity activity, String clientKey) {
        if (mIsInitialized) {
            if (mDebug) {
                Log.w(TAG, "init, initialized");
            }
            return;
        }

        if (TextUtils.isEmpty(clientKey)) {
            if (mDebug) {
                Log.e(TAG, "init, clientKey is null or empty");
            }
            return;
        }

        mClientKey = clientKey;

        try {
            mActivity = activity;
            mAuthApi = new AuthApi(activity);
            // Stays empty when the helper class or method is missing, throws, returns null, or
            // returns "none".
            String gaid = "";
            try {
                String gaidClassName = "com.privotix.unityplugin.device.DeviceUtil";
                // Looked up by name, so if that class is absent only the advertising ID is lost
                // and init continues.
                Class<?> gaidClass = Class.forName(gaidClassName);
                String mtd = "getAdvertisingID";
                Method gaidMethod = gaidClass.getDeclaredMethod(mtd);
                Object tmp = gaidMethod.invoke(null);
                if (tmp != null) {
                    if (tmp != "") {
                        if (!"none".equals(tmp)) {
                            gaid = (String) tmp;
                        }
                    }
                }
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "init, gaid is null or empty");
                }
            }
            // Uses the country code of the default locale.
            mShareApi = new ShareApi(activity, Locale.getDefault().getCountry(), gaid);

            // Set only after both APIs are built, so share and the auth handlers can rely on them.
            mIsInitialized = true;
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Returns false before init because no activity is stored yet.
     */
    public boolean isAppInstalled() {
        if (mActivity != null) {
            return TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(mActivity);
        }
        return false;
    }

    /**
     * Share support is judged only by whether the app is installed.
     */
    public boolean isAppSupportShare() {
        return isAppInstalled();
    }

    public String getCodeVerifier() {
        return mCurCodeVerifier;
    }

    public String getRedirectUri() {
        return REDIRECT_URL;
    }

    /**
     * Null or empty values are ignored and the current URL is kept.
     */
    public void setRedirectUri(String url) {
        if (!TextUtils.isEmpty(url)) {
            REDIRECT_URL = url;
        }
    }

    /**
     * Expects shareType and semicolon-separated sharePaths, plus optional anchorSourceType, extra
     * and hashTags. The listener is saved first, so failures found before the request is sent
     * reach it through onShareFailed with code -1 and sub code 20001.
     */
    public void share(String parametersJson, ShareEventListener listener) {
        mShareListener = listener;

        if (!mIsInitialized) {
            if (mDebug) {
                Log.e(TAG, "share, not initialized");
            }
            onShareFailed(-1, "not initialized", 20001);
            return;
        }

        if (TextUtils.isEmpty(parametersJson)) {
            if (mDebug) {
                Log.e(TAG, "share, parametersJson is null or empty");
            }
            onShareFailed(-1, "parametersJson is null or empty", 20001);
            return;
        }

        JSONObject parameters = null;
        try {
            parameters = new JSONObject(parametersJson);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "share, parameters Throwable: " + e.toString());
            }
            onShareFailed(-1, "parameters Throwable: " + e.toString(), 20001);
            return;
        }

        try {
            int shareType = parameters.getInt("shareType");
            String sharePaths = parameters.getString("sharePaths");
            ArrayList<String> files = new ArrayList<>();
            // For example "a.png;b.png" gives two content URIs, each granted read permission by
            // getFileUri.
            List<String> filePathList = Arrays.asList(sharePaths.split(";"));
            for (String filePath : filePathList) {
                files.add(getFileUri(filePath));
            }

            // 0 selects an image share; any other value selects video.
            MediaType type = 0 == shareType ? MediaType.IMAGE : MediaType.VIDEO;
            final MediaContent content = new MediaContent(type, files);

            Format format = Format.DEFAULT;

            Anchor anchor = null;
            BetaFeatures betaFeatures = null;
            String extra = null;
            ArrayList<String> hashTags = new ArrayList<String>();
            // Errors while reading the anchor or extra are only logged, and the share goes ahead
            // without them.
            try {
                if (parameters.has("anchorSourceType")) {
                    String anchorSourceType = parameters.getString("anchorSourceType");
                    anchor = new Anchor(0, null, null, anchorSourceType);
                    betaFeatures = new BetaFeatures();
                }

                if (parameters.has("extra")) {
                    extra = parameters.getString("extra");
                }
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "share, add anchor, Throwable: " + e.toString());
                }
            }

            // 话题标签数组
            try {
                // hashTags may hold a JSON array string or one plain tag: "[\"a\",\"\",\"b\"]"
                // gives a and b, while "fun" fails to parse and is added as the single tag fun.
                if (parameters.has("hashTags")) {
                    String jStr = parameters.getString("hashTags");
                    JSONArray jArr = null;
                    try {
                        jArr = new JSONArray(jStr);
                    } catch (Throwable e) {
                    }

                    if (jArr != null) {
                        String str = "";
                        // 跳过空标签
                        int len = jArr.length();
                        for (int i = 0; i < len; i++) {
                            str = jArr.optString(i, "");
                            if (str != null && !str.equals("")) {
                                hashTags.add(str);
                            }
                        }
                    } else {
                        hashTags.add(jStr);
                    }
                }
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "share, add hashTags, Throwable: " + e.toString());
                }
            }

            // Any anchor, non-empty extra or tag builds a full BetaFeatures here, which replaces
            // the one created alongside the anchor.
            if (anchor != null || !TextUtils.isEmpty(extra) || hashTags.size() > 0) {
                String appName = "";
                try {
                    // Looks up the app_name string resource by name; an id of 0 means it is
                    // missing and the name stays empty.
                    int nameId = mActivity.getResources().getIdentifier("app_name", "string", mActivity.getPackageName());
                    if (nameId != 0) {
                        appName = mActivity.getResources().getString(nameId);
                    }
                } catch (Throwable e) {
                    if (mDebug) {
                        Log.e(TAG, "share, app_name not found, Throwable: " + e.toString());
                    }
                }

                // shareType == 0 passes true only for image shares, and mIsInitialized is always
                // true here because share returned early otherwise.
                betaFeatures = new BetaFeatures(
                        hashTags,
                        anchor,
                        extra,
                        null,
                        null,
                        null,
                        null,
                        shareType == 0,
                        mIsInitialized,
                        LandOption.DEFAULT,
                        appName,
                        0,
                        "",
                        "",
                        null
                );
            }

            // The callback activity name must match the TikTokEntryActivity class, which receives
            // the result.
            final ShareRequest request = new ShareRequest(
                    mClientKey,
                    content,
                    format,
                    mActivity.getPackageName(),
                    "com.privotix.sdk.tiktok.TikTokEntryActivity",
                    SHARE_STATE,
                    betaFeatures,
                    null
            );

            // The outcome arrives later as an intent handled by handleShare, not as a return
            // value.
            mShareApi.share(request);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "share, Throwable: " + e.toString());
            }
            onShareFailed(-1, "Throwable: " + e.toString(), 20001);
        }
    }

    /**
     * From API 24 this uses FileProvider with the authority package name + ".fileprovider", which
     * the manifest must declare; older versions get a plain file URI.
     */
    public static Uri getFileUri(Activity context, File file) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                : Uri.fromFile(file);
    }

    /**
     * Grants read access on the URI to two hard-coded packages so the receiving app can open it,
     * then returns the URI as a string.
     */
    public String getFileUri(String filePath) {
        File file = new File(filePath);
        Uri uri = getFileUri(mActivity, file);

        mActivity.grantUriPermission("com.zhiliaoapp.musically", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.grantUriPermission("com.ss.android.ugc.trill", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return uri.toString();
    }

    /**
     * Uses the default scope "user.info.basic,video.list".
     */
    public void authorize(LoginEventListener listener) {
        authorize(listener, "user.info.basic,video.list");
    }

    public void authorize(LoginEventListener listener, String permissions) {
        authorize(listener, permissions, AUTH_STATE);
    }

    public void authorizeProfile(LoginEventListener listener, String permissions) {
        authorize(listener, permissions, PROFILE_AUTH_STATE);
    }

    /**
     * A throw anywhere in here is logged and reported to the listener through onLoginFailed.
     */
    private void authorize(LoginEventListener listener,
                           String permissions,
                           String state) {
        mLoginListener = listener;

        try {
            String scope = permissions;
            if (TextUtils.isEmpty(permissions)) {
                scope = "user.info.basic,video.list";
            }

            if (mSp == null) {
                // Preferences are opened lazily on the first authorize call; before init mActivity
                // is null, and the resulting error is caught.
                mSp = mActivity.getSharedPreferences(SP_TikTok, Context.MODE_PRIVATE);
            }

            // Each call makes a new verifier and overwrites the stored one, so only the latest
            // request's verifier is kept.
            mCurCodeVerifier = PKCEUtils.INSTANCE.generateCodeVerifier();
            mSp.edit().putString(SP_KEY_CODE_VERIFIER, mCurCodeVerifier).apply();

            Log.d(TAG, "authorize request clientKey=" + mClientKey + " scope=" + scope + " redirectUri=" + REDIRECT_URL + " authMethod=TikTokApp");

            final AuthRequest request = new AuthRequest(
                    mClientKey,
                    scope,
                    REDIRECT_URL,
                    mCurCodeVerifier,
                    state,
                    "en"
            );

            // The result comes back as an intent, which TikTokEntryActivity passes to
            // handleAuthResponse.
            mAuthApi.authorize(request, AuthApi.AuthMethod.TikTokApp);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "authorize, Throwable: " + e.toString());
            }
            onLoginFailed(-1, "Throwable: " + e.toString());
        }
    }

    /**
     * Local failure codes are -30001 for a null intent, -30002 for no parsed response, -30003 for
     * an unknown state with no SDK error, and -30004 for a thrown error; otherwise the SDK's own
     * codes are passed on.
     */
    public void handleAuthResponse(Intent data) {
        if (data == null) {
            onLoginFailed(-30001, "Handle auth response Intent is null");
            return;
        }

        try {
            AuthResponse authResponse = mAuthApi.getAuthResponseFromIntent(data, REDIRECT_URL);
            if (authResponse == null) {
                onLoginFailed(-30002, "Handle auth response is null");
                return;
            }

            Log.d(TAG, "handleAuthResponse state:" + authResponse.getState());
            // The entry activity sends every intent here, including share results; the failure
            // only reaches a caller if a login listener is still pending.
            if (!AUTH_STATE.equals(authResponse.getState()) &&
                    !PROFILE_AUTH_STATE.equals(authResponse.getState())) {
                int errorCode = authResponse.getErrorCode();
                String errorMsg = authResponse.getErrorMsg();
                Log.d(TAG, "handleAuthResponse errorCode:" + errorCode + " errorMsg:" + errorMsg);
                if (0 != errorCode) {
                    onLoginFailed(errorCode, errorMsg);
                } else {
                    onLoginFailed(-30003, "Handle auth response state is not equal AUTH_STATE, errorCode:" + authResponse.getErrorCode() + " errorMsg:" + authResponse.getErrorMsg());
                }
                return;
            }

            String authCode = authResponse.getAuthCode();
            Log.d(TAG, "handleAuthResponse code:" + authCode);
            // A response with a matching state but an empty code passes on the SDK's error code
            // and message.
            if (!TextUtils.isEmpty(authCode)) {
                onLoginSucceeded(authCode);
            } else {
                int errorCode = authResponse.getErrorCode();
                String errorMsg = authResponse.getErrorMsg();
                Log.d(TAG, "handleAuthResponse errorCode:" + errorCode + " errorMsg:" + errorMsg);
                onLoginFailed(errorCode, errorMsg);
            }
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "handleAuthResponse, Throwable: " + e.toString());
            }
            onLoginFailed(-30004, "Handle auth response Exception:" + e.toString());
        }
    }

    /**
     * A null intent or unparsed response is ignored and no share listener is told, so a pending
     * listener stays set.
     */
    public void handleShare(Intent data) {
        if (data == null) {
            return;
        }

        try {
            ShareResponse response = mShareApi.getShareResponseFromIntent(data);
            if (response == null) {
                return;
            }

            if (mDebug) {
                Log.d(TAG, "handleShare state:" + response.getState());
            }

            // On failure the SDK's error code, message and sub error code are passed through
            // unchanged.
            if (response.isSuccess()) {
                onShareSucceeded();
            } else {
                onShareFailed(response.getErrorCode(), response.getErrorMsg(), response.getSubErrorCode());
            }
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "handleShare, Throwable: " + e.toString());
            }
        }
    }


    /**
     * Errors thrown by the listener are swallowed, and the listener is cleared so a later response
     * cannot call it again.
     */
    private void onLoginSucceeded(String code) {
        if (mLoginListener != null) {
            try {
                mLoginListener.onSucceeded(code);
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onLoginSucceeded, Throwable: " + e.toString());
                }
            }
            mLoginListener = null;
        }
    }

    private void onLoginFailed(int code, String msg) {
        if (mLoginListener != null) {
            try {
                mLoginListener.onFailed(code, msg);
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onFailed, onLoginFailed: " + e.toString());
                }
            }
            mLoginListener = null;
        }
    }

    private void onShareSucceeded() {
        if (mShareListener != null) {
            try {
                mShareListener.onSucceeded();
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onShareSucceeded, Throwable: " + e.toString());
                }
            }
            mShareListener = null;
        }
    }

    /**
     * Clearing the listener after calling it keeps the early-exit failures in share from reporting
     * twice.
     */
    private void onShareFailed(int errorCode, String message, int subErrorCode) {
        if (mShareListener != null) {
            try {
                mShareListener.onFailed(errorCode, message, subErrorCode);
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onFailed, onShareFailed: " + e.toString());
                }
            }
            mShareListener = null;
        }
    }

    /**
     * Reports one failure to both pending listeners, share first, then login, clearing each one.
     */
    private void onFailed(int errorCode, String message, int subErrorCode) {
        if (mShareListener != null) {
            try {
                mShareListener.onFailed(errorCode, message, subErrorCode);
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onFailed, onShareFailed: " + e.toString());
                }
            }
            mShareListener = null;
        }

        if (mLoginListener != null) {
            try {
                mLoginListener.onFailed(errorCode, message);
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onFailed, onLoginFailed: " + e.toString());
                }
            }
            mLoginListener = null;
        }
    }

    /**
     * onSucceeded receives the authorization code taken from the auth response.
     */
    public interface LoginEventListener {
        void onSucceeded(String code);

        void onFailed(int errorCode, String message);
    }

    public interface ShareEventListener {
        void onSucceeded();

        void onFailed(int errorCode, String message, int subErrorCode);
    }
}
