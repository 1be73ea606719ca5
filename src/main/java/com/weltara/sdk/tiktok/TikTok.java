/*
 * Wraps the TikTok open SDK's auth and share APIs behind one lazily created singleton. init must
 * succeed first: it stores the activity and client key and builds the AuthApi and ShareApi that
 * share and authorize rely on. share turns a JSON parameter string into a ShareRequest, and
 * authorize starts a PKCE login. Results come back as intents that TikTokEntryActivity hands to
 * handleAuthResponse and handleShare. Each pending listener sits in a field, is called through an
 * on* helper and then cleared, so a new call replaces any listener still waiting.
 */
package com.weltara.sdk.tiktok;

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
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TikTok {
    /**
     * Callbacks for authorize; every helper that calls them clears the field afterwards, so one
     * listener hears at most one outcome.
     */
    public interface LoginEventListener {
        public void onSucceeded(String code);
        public void onFailed(int errorCode, String errorMsg);
    }

    /**
     * Callbacks for share; failures raised here before the SDK is reached use code -1 and sub-code
     * 20001, others carry the SDK's values.
     */
    public interface ShareEventListener {
        public void onSucceeded();
        public void onFailed(int errorCode, String errorMsg, int subErrorCode);
    }

    /**
     * Private preferences file where authorize stores the PKCE verifier.
     */
    private static final String SP_TikTok = "__TikTok__";
    private static final String TAG = "TikTok";
    /**
     * Static, so shared by every caller and set through setDebug, which TikTokManager.SetDebug
     * calls; gates most logging in this class.
     */
    private static boolean mDebug = false;
    private static TikTok mInstance = null;

    /**
     * Sent with each AuthRequest and compared in handleAuthResponse; a response carrying any other
     * state is treated as a failure.
     */
    private static final String AUTH_STATE = "TikTok_Auth_Mobaplugin";
    private static final String SHARE_STATE = "TikTok_Share_Mobaplugin";
    /**
     * Passed in the AuthRequest and again when parsing the response, so both must stay the same
     * value.
     */
    private static final String REDIRECT_URL = "exampleapptt://ttoauthresponse";
    private static final String SP_KEY_CODE_VERIFIER = "key_code_verifier";

    private Activity mActivity = null;
    /**
     * True only after both API objects were built.
     */
    private boolean mIsInitialized = false;
    private LoginEventListener mLoginListener = null;
    private ShareEventListener mShareListener = null;
    private AuthApi mAuthApi = null;
    private String mClientKey = null;
    private ShareApi mShareApi = null;
    private SharedPreferences mSp;
    /**
     * Verifier of the latest authorize call; null until the first one.
     */
    private String mCurCodeVerifier = null;

    public static void setDebug(boolean debug) {
        mDebug = debug;
    }

    public static TikTok getInstance() {
        if (mInstance == null) {
            mInstance = new TikTok();
        }

        return mInstance;
    }

    public void init(Activity activity, String clientKey){
        // Only the first successful call takes effect; later calls are ignored even with another
        // activity or key.
        if (mIsInitialized) {
            if (mDebug) {
                Log.w(TAG, "init, initialized");
            }

            return;
        }

        // An empty key leaves the instance uninitialized, so a later call can retry.
        if (TextUtils.isEmpty(clientKey)) {
            if (mDebug) {
               Log.e(TAG, "init, clientKey is null or empty");
            }

            return;
        }

        // Stored before the APIs are built, so it stays set even when construction throws and
        // mIsInitialized remains false.
        mClientKey = clientKey;

        try {
            mActivity = activity;
            mAuthApi = new AuthApi(mActivity);
            mShareApi = new ShareApi(activity);
            mIsInitialized = true;
        } catch (Throwable tr) {
            if (mDebug) {
                Log.e(TAG, "init, Throwable: " + tr.toString());
            }
        }
    }

    /**
     * False before init, since mActivity is still null.
     */
    public boolean isAppInstalled() {
        return mActivity != null
                ? TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(mActivity)
                : false;
    }

    public boolean isAppSupportShare() {
        return isAppInstalled();
    }

    public String getCodeVerifier() {
        return mCurCodeVerifier;
    }

    public void share(String parameters, ShareEventListener listener) {
        // Stored first so the early validation failures below also reach it through onShareFailed,
        // which then clears it.
        mShareListener = listener;

        if (!mIsInitialized) {
            if (mDebug) {
                Log.e(TAG, "share, not initialized");
            }

            onShareFailed(-1, "not initialized", 20001);

            return;
        }

        if (TextUtils.isEmpty(parameters)) {
            if (mDebug) {
                Log.e(TAG, "share, parametersJson is null or empty");
            }

            onShareFailed(-1, "parametersJson is null or empty", 20001);

            return;
        }

        JSONObject parametersJson = null;

        try {
            parametersJson = new JSONObject(parameters);
        } catch (Throwable tr) {
            if (mDebug) {
                Log.e(TAG, "share, parameters Throwable: " + tr.toString());
            }

            onShareFailed(-1, "parameters Throwable: " + tr.toString(), 20001);

            return;
        }

        try {
            // shareType 0 means image and any other value video; sharePaths lists file paths
            // separated by semicolons. A missing key throws and is reported by the outer catch.
            int type = parametersJson.getInt("shareType");
            String srcPaths = parametersJson.getString("sharePaths");
            // For example "/a.jpg;/b.jpg" gives two paths, while "/a.jpg;" gives one because
            // String.split drops trailing empty entries.
            String[] paths = srcPaths.split(";");

            ArrayList<String> filePaths = new ArrayList<String>();

            for (String path : Arrays.asList(paths)) {
                String uri = getFileUri(path);
                filePaths.add(uri);
            }

            MediaType mediaType = type == 0 ? MediaType.IMAGE : MediaType.VIDEO;
            MediaContent mediaContent = new MediaContent(mediaType, filePaths);
            Format format = Format.DEFAULT;
            String extra = null;
            ArrayList<String> hashTags = new ArrayList<String>();
            BetaFeatures betaFeatures = null;
            Anchor anchor = null;

            // Anchor and extra are optional; a failure here is only logged and the share goes on
            // without them. If reading anchorSourceType throws, extra is not read either.
            try {
                if (parametersJson.has("anchorSourceType")) {
                    String anchorSourceType = parametersJson.getString("anchorSourceType");
                    anchor = new Anchor(0, null, null, anchorSourceType);

                    betaFeatures = new BetaFeatures();
                }

                if (parametersJson.has("extra")) {
                    extra = parametersJson.getString("extra");
                }
            }
            catch(Throwable tr) {
                if (mDebug) {
                    Log.e(TAG, "share, add anchor, Throwable: " + tr.toString());
                }
            }

            try {
                // hashTags holds a JSON array written as a string, e.g. "[\"cat\",\"\",\"dog\"]"
                // yields cat and dog with the empty entry skipped; a parse failure only drops the
                // tags.
                if (parametersJson.has("hashTags")) {
                    final String strHashTags = parametersJson.getString("hashTags");
                    JSONArray hashTagsArray = new JSONArray(strHashTags);

                    for (int loop1 = 0; loop1 < hashTagsArray.length(); ++ loop1) {
                        String hashTag = hashTagsArray.optString(loop1, "");

                        if (hashTag != null && !hashTag.equals("")) {
                            hashTags.add(hashTag);
                        }
                    }
                }
            } catch(Throwable tr) {
                if (mDebug) {
                    Log.e(TAG, "share, add hashTags, Throwable: " + tr.toString());
                }
            }

            // Beta features are built only when an anchor, extra or at least one tag is present,
            // otherwise betaFeatures stays null; the boolean argument is true only for image
            // shares.
            if (anchor != null || !TextUtils.isEmpty(extra) || hashTags.size() > 0) {
                betaFeatures = new BetaFeatures(
                        hashTags,
                        anchor,
                        extra,
                        null,
                        null,
                        null,
                        (type == 0) ? true : false,
                        LandOption.DEFAULT);
            }

            // The app's package and the TikTokEntryActivity class name tell the SDK where to
            // deliver the result, which that activity passes to handleShare.
            ShareRequest request = new ShareRequest(
                    mClientKey,
                    mediaContent,
                    format,
                    mActivity.getPackageName(),
                    "com.weltara.sdk.tiktok.TikTokEntryActivity",
                    SHARE_STATE,
                    betaFeatures,
                    null
            );

            mShareApi.share(request);
        } catch(Throwable tr) {
            if (mDebug) {
                Log.e(TAG, "share, Throwable: " + tr.toString());
            }

            // Covers missing keys, URI creation and request building; all are reported as a local
            // failure.
            onShareFailed(-1, "Throwable: " + tr.toString(), 20001);
        }
    }

    /**
     * Uses a FileProvider content URI from Android 7.0 (API 24) on, where file URIs may not be
     * passed to other apps, and a plain file URI below. The authority is the package name plus
     * ".fileprovider", so the manifest must declare a provider with it whose paths cover the file,
     * or getUriForFile throws.
     */
    public static Uri getFileUri(Activity activity, File file) {
        String authority = activity.getPackageName() + ".fileprovider";

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(activity, authority, file)
                : Uri.fromFile(file);
    }

    /**
     * Needs init to have set mActivity; grants read access on the URI to the two fixed packages
     * below before returning it as a string.
     */
    public String getFileUri(String path) {
        File file = new File(path);
        Activity activity = mActivity;
        Uri uri = getFileUri(activity, file);

        activity.grantUriPermission("com.zhiliaoapp.musically", uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.grantUriPermission("com.ss.android.ugc.trill", uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return uri.toString();
    }

    /**
     * Each call makes a new PKCE verifier, keeps it in memory and also writes it to private
     * preferences asynchronously through apply. A throwable here is logged and reported to the
     * listener as a failure with code -1.
     */
    public void authorize(LoginEventListener listener) {
        // Replaces the listener of an earlier authorize that has not yet completed.
        mLoginListener = listener;

        try {
            // Opened lazily; without init mActivity is null and the resulting exception becomes a
            // -1 failure.
            if (mSp == null) {
                mSp = mActivity.getSharedPreferences(SP_TikTok, Context.MODE_PRIVATE);
            }

            // getCodeVerifier returns this value, which belongs with the code from this request;
            // the next authorize overwrites it.
            mCurCodeVerifier = PKCEUtils.INSTANCE.generateCodeVerifier();
            mSp.edit().putString(SP_KEY_CODE_VERIFIER, mCurCodeVerifier).apply();

            // Asks for the user.info.basic scope; AUTH_STATE and the redirect here are what
            // handleAuthResponse checks and parses against.
            AuthRequest request = new AuthRequest(
                    mClientKey,
                    "user.info.basic",
                    REDIRECT_URL,
                    mCurCodeVerifier,
                    AUTH_STATE,
                    "en"
            );

            mAuthApi.authorize(request, com.tiktok.open.sdk.auth.AuthApi.AuthMethod.TikTokApp);
        } catch (Throwable tr) {
            if (mDebug) {
                Log.e(TAG, "authorize, Throwable: " + tr.toString());
            }

            onLoginFailed(-1, "Throwable: " + tr.toString());
        }
    }

    /**
     * Codes: -30001 null intent, -30002 no response parsed, -30003 state mismatch with no SDK
     * error code, -30004 any exception; otherwise the SDK's own code and message pass through. A
     * response with state AUTH_STATE and a non-empty code calls onSucceeded with that code.
     */
    public void handleAuthResponse(Intent data) {
        if (data == null) {
            onLoginFailed(-30001, "Handle auth response Intent is null");

            return;
        }

        try {
            AuthResponse response = mAuthApi.getAuthResponseFromIntent(data, REDIRECT_URL);

            if (response == null) {
                onLoginFailed(-30002, "Handle auth response is null");

                return;
            }

            Log.d(TAG, "handleAuthResponse state:" + response.getState());

            // A mismatched state is always a failure; the SDK error code is preferred when it is
            // non-zero.
            if (!AUTH_STATE.equals(response.getState())) {
                int errorCode = response.getErrorCode();
                String errorMsg = response.getErrorMsg();
                Log.d(TAG, "handleAuthResponse errorCode:" + errorCode + " errorMsg:" + errorMsg);

                if (errorCode != 0) {
                    onLoginFailed(errorCode, errorMsg);
                } else {
                    onLoginFailed(
                            -30003,
                            "Handle auth response state is not equal AUTH_STATE"
                                    + ", errorCode:" + response.getErrorCode()
                                    + " errorMsg:" + response.getErrorMsg()
                    );
                }

                return;
            }

            String curCode = response.getAuthCode();
            // The auth code itself is not written to the log
            Log.d(TAG, "handleAuthResponse code received:" + !TextUtils.isEmpty(curCode));

            // A matching state with an empty code is still a failure, reported with the response's
            // error code.
            if (!TextUtils.isEmpty(curCode)) {
                onLoginSucceeded(curCode);
            } else {
                int errorCode = response.getErrorCode();
                String errorMsg = response.getErrorMsg();
                Log.d(TAG, "handleAuthResponse errorCode:" + errorCode + " errorMsg:" + errorMsg);
                onLoginFailed(errorCode, errorMsg);
            }
        } catch (Throwable tr) {
            if (mDebug) {
                Log.e(TAG, "handleAuthResponse, Throwable: " + tr.toString());
            }

            onLoginFailed(-30004, "Handle auth response Exception:" + tr.toString());
        }
    }

    /**
     * A null intent, an unparsed response or an exception gives no callback, so the share listener
     * stays set until another callback or share call.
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

            if (response.isSuccess()) {
                onShareSucceeded();
            } else {
                onShareFailed(
                        response.getErrorCode(),
                        response.getErrorMsg(),
                        response.getSubErrorCode()
                );
            }
        } catch (Throwable tr) {
            if (mDebug) {
                Log.e(TAG, "handleShare, Throwable: " + tr.toString());
            }
        }
    }

    /**
     * The listener is cleared even when it throws, keeping one notification per listener; the
     * other on* helpers follow the same rule.
     */
    private void onLoginSucceeded(String code) {
        if (mLoginListener != null) {
            try {
                mLoginListener.onSucceeded(code);
            } catch (Throwable tr) {
                if (mDebug) {
                    Log.e(TAG, "onLoginSucceeded, Throwable: " + tr.toString());
                }
            }

            mLoginListener = null;
        }
    }

    private void onLoginFailed(int errorCode, String errorMsg) {
        if (mLoginListener != null) {
            try {
                mLoginListener.onFailed(errorCode, errorMsg);
            } catch (Throwable tr) {
                if (mDebug) {
                    Log.e(TAG, "onFailed, onLoginFailed: " + tr.toString());
                }
            }

            mLoginListener = null;
        }
    }

    private void onShareSucceeded() {
        if (mShareListener != null) {
            try {
                mShareListener.onSucceeded();
            } catch (Throwable tr) {
                if (mDebug) {
                    Log.e(TAG, "onShareSucceeded, Throwable: " + tr.toString());
                }
            }

            mShareListener = null;
        }
    }

    private void onShareFailed(int errorCode, String errorMsg, int subErrorCode) {
        if (mShareListener != null) {
            try {
                mShareListener.onFailed(errorCode, errorMsg, subErrorCode);
            } catch (Throwable tr) {
                if (mDebug) {
                    Log.e(TAG, "onFailed, onShareFailed: " + tr.toString());
                }
            }

            mShareListener = null;
        }
    }

    /**
     * Reports one failure to whichever of the share and login listeners are set, clearing each;
     * the login listener gets no sub-code.
     */
    private void onFailed(int errorCode, String errorMsg, int subErrorCode) {
        if (mShareListener != null) {
            try {
                mShareListener.onFailed(errorCode, errorMsg, subErrorCode);
            } catch (Throwable tr) {
                if (mDebug) {
                    Log.e(TAG, "onFailed, onShareFailed: " + tr.toString());
                }
            }

            mShareListener = null;
        }

        if (mLoginListener != null) {
            try {
                mLoginListener.onFailed(errorCode, errorMsg);
            } catch (Throwable tr) {
                if (mDebug) {
                    Log.e(TAG, "onFailed, onLoginFailed: " + tr.toString());
                }
            }

            mLoginListener = null;
        }
    }

    public String getRedirectUri() {
        return REDIRECT_URL;
    }
}
