/*
 * Decides at startup whether a staged asset patch may be applied, then checks its files and moves
 * them into the persistent assets directory. check reads its settings from shared preferences and
 * tries the override types in order. For the first type that passes its checks, it either starts
 * the copy at once (SlowUpdate) or first asks an HTTP server for the accepted resource versions
 * (PreDownload). Both paths meet in doCopyAssets, which runs on a worker thread: it reads two MD5
 * lists, verifies the source files, moves them, verifies the destination and renames a version
 * file. Every outcome ends in onCheckSucceeded or onCheckFailed, which report it and post the
 * callback to the main looper. All state lives in static fields, and guard flags stop a second
 * server request or copy from starting while one is running.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.privotix.common.network.http.HttpWebRequest;
import com.privotix.common.network.http.IAsyncCallback;
import com.privotix.common.network.http.IWebResponse;
import com.privotix.unityplugin.utils.HashUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class PreDownloadLogic {
    /**
     * Reason codes passed to CheckResult.onFailed. onCheckFailed also writes the constant's name
     * into the __SDKOverrideError__ preference text.
     */
    public enum kResultCode {
        SDKOverride_OK,
        SDKOverride_Error,
        SDKOverride_VersionEmpty,
        SDKOverride_ClientRealVersionNotMatched,
        SDKOverride_AssetsPathEmpty,
        SDKOverride_AssetsPathNotExists,
        SDKOverride_AssetsPathFilesEmpty,
        SDKOverride_AssetsPathBinaryPatchMD5Missing,
        SDKOverride_AssetsPathPatchListMD5Missing,
        SDKOverride_AssetsPathMD5Invalid,
        SDKOverride_AssetsPathCopyFailed,
        SDKOverride_PersistentAssetsPathMD5Invalid,
        SDKOverride_PersistentAssetsPathCopyFailed,
        SDKOverride_ClientTimestampEmpty,
        SDKOverride_ClientZoneIdEmpty,
        SDKOverride_ServerHTTPUrlEmpty,
        SDKOverride_ServerVersionsEmpty,
        SDKOverride_ServerVersionsNotMatched,
    }

    /**
     * Outcome callback handed to check. Both methods are posted to the main looper with a 50 ms
     * delay; if posting throws, they are called directly on the current thread.
     */
    public interface CheckResult {
        void onSucceeded();
        void onFailed(kResultCode errorCode, String errorMsg);
    }

    /**
     * Order matters: check tries SlowUpdate before PreDownload and stops at the first type that
     * starts a copy or a server check. Each name is also spliced into preference keys, such as
     * __SDKOverrideVersionSlowUpdate__ and __SDKOverrideTimePreDownload__.
     */
    private static final String[] kOverrideTypes = { "SlowUpdate", "PreDownload", };

    /**
     * mDEBUG turns on logcat output. mReportDetails adds "[DEBUG]" reports. setLoggable sets both
     * to the same value.
     */
    private static boolean mDEBUG = false;
    private static String TAG = "PreDownloadLogic";
    private static boolean mReportDetails = false;
    /**
     * Context for preference access, the CPU folder lookup and reports. It stays null until check
     * has run.
     */
    private static Activity mActivity = null;
    /**
     * Relative paths are appended to this by plain string concatenation in verifyMD5OrExists, so
     * it must end with "/". setPersistentAssetsDataPath guarantees this.
     */
    private static String mPersistentAssetsDataPath = "";
    /**
     * Set from the stored "from--to" pair. mFromVersion must be a suffix of the installed real
     * version, and mToVersion must appear in the server's version list for PreDownload.
     */
    private static String mFromVersion = "";
    private static String mToVersion = "";
    /**
     * Per-version source directory, always ending in "/", e.g. "/sdcard/patch/" + "3.12--3.13" +
     * "/". Relative paths are derived by stripping this prefix.
     */
    private static String mOverrideAssetsPath = "";
    private static String mOverrideType = "";
    private static String mOverrideZoneId = "";
    private static String mOverrideAccountId = "";
    /**
     * Caller's callback. check nulls it while a type fails early, so those failures are stored and
     * reported without calling the caller back.
     */
    private static CheckResult mCheckResult = null;
    /**
     * Start time in seconds, parsed from __SDKOverrideTimeStart__. Only the PreDownload path sets
     * it.
     */
    private static long mOverrideTimeStamp = 0;

    private static String mServerHttpUrl = "";
    private static String mServerHttpMethod = "POST";
    /**
     * Shared by connect, read and write timeouts. It can be overridden by a preference but is
     * clamped back to 2000 when it is not in 1..10000 ms.
     */
    private static int mServerRequestTimeoutMS = 2000;
    /**
     * Blocks a second request while one is pending. It is cleared only by onServerVersionReturn.
     */
    private static boolean mIsCheckingServerVersion = false;
    /**
     * Lets only the first of the real response or the fallback timer be handled.
     */
    private static boolean mIsServerVersionReturned = false;
    /**
     * Bumped for every request. A fallback timer left over from an earlier request compares it and
     * does nothing.
     */
    private static int mServerCheckGen = 0;
    /**
     * Sink for the response body. It is reused and reset per response and set to null after a
     * successful parse.
     */
    private static ByteArrayOutputStream mServerBAOutputStream = null;
    /**
     * Set while the copy thread runs and cleared in its finally block on every exit.
     */
    private static boolean mIsCopyingAssets = false;

    public static void setLoggable(boolean debug) {
        mDEBUG = debug;
        mReportDetails = mDEBUG;
    }

    public static void setPersistentAssetsDataPath(String path) {
        // Adds the trailing slash, so "/data/x" becomes "/data/x/". A null path is stored
        // unchanged.
        if (path != null && !path.endsWith("/")) path += "/";
        mPersistentAssetsDataPath = path;
    }

    public static int getOverrideTypeCount() {
        return kOverrideTypes != null ? kOverrideTypes.length : 0;
    }

    /**
     * Returns "" when no type got past its checks, or the name of the type whose copy or server
     * check was started. The actual outcome arrives later through checkResult, because both paths
     * finish asynchronously.
     */
    public static String check(Activity activity, CheckResult checkResult) {
        if (mOverrideType != null && !mOverrideType.isEmpty()) {
            // reset overrideType
            if (mDEBUG) Log.d(TAG, "check, last overrideType: " + mOverrideType);
        }
        mActivity = activity;
        // Cleared first, so failures before a type is chosen are stored and reported with an empty
        // type.
        mOverrideType = "";
        try {
            // Blanks the stored error at the start of each run; any failure in this run writes a
            // new one.
            Utile.SetSharedPreferences(mActivity, "__SDKOverrideError__", "", true);

            // The base patch directory must be set and exist. Otherwise the whole check fails
            // before either type is tried and returns "".
            String overrideAssetsPath = Utile.GetSharedPreferences(mActivity, "__SDKOverrideAssetsPath__", "");
            if (overrideAssetsPath == null || overrideAssetsPath.isEmpty()) {
                onCheckFailed(kResultCode.SDKOverride_AssetsPathEmpty, "overrideAssetsPath: null or empty");
                return mOverrideType;
            }
            else if (!new File(overrideAssetsPath).exists()) {
                String msg = "overrideAssetsPath: " + overrideAssetsPath + ", not exists";
                onCheckFailed(kResultCode.SDKOverride_AssetsPathNotExists, msg);
                return mOverrideType;
            }

            // Missing zone id is tolerated here. Only the PreDownload branch needs it and fails
            // there with SDKOverride_ClientZoneIdEmpty.
            String overrideZoneId = Utile.GetSharedPreferences(mActivity, "__SDKOverrideZoneId__", "");
            if (overrideZoneId == null || overrideZoneId.isEmpty()) {
                // no error, it is only used to check server version
                if (mDEBUG) Log.e(TAG, "check, overrideZoneId: null or empty");
            }
            mOverrideZoneId = overrideZoneId;

            String overrideAccountId = Utile.GetSharedPreferences(mActivity, "__SDKOverrideAccountId__", "");
            if (overrideAccountId == null || overrideAccountId.isEmpty()) {
                // no error, it is only used for report
                if (mDEBUG) Log.e(TAG, "check, overrideAccountId: null or empty");
            }
            mOverrideAccountId = overrideAccountId;

            // Each failing type moves on to the next with continue. The first type that starts
            // work breaks out, so at most one copy or server check is started per call.
            for (int i = 0; i < kOverrideTypes.length; i++) {
                String overrideType = kOverrideTypes[i];

                // Per-type key, e.g. "__SDKOverrideVersionPreDownload__".
                String overrideVersion = Utile.GetSharedPreferences(mActivity, "__SDKOverrideVersion" + overrideType + "__", "");
                if (overrideVersion == null || overrideVersion.isEmpty()) {
                    // Nulled so this early failure does not call the caller back, since a later
                    // type in the loop may still succeed.
                    mCheckResult = null;
                    String msg = overrideType + ", overrideVersion: null or empty";
                    onCheckFailed(kResultCode.SDKOverride_VersionEmpty, msg);
                    continue;
                }

                // Expected form is "from--to", e.g. "3.12--3.13" gives ["3.12", "3.13"]. Both
                // halves need a dot, and anything after a second "--" is ignored.
                String[] versions = overrideVersion.split("--");
                if (versions == null || versions.length < 2 || !versions[0].contains(".") || !versions[1].contains(".")) {
                    // A malformed entry is wiped, so it is not tried again on the next run.
                    Utile.SetSharedPreferences(mActivity, "__SDKOverrideVersion" + overrideType + "__", "", true);
                    mCheckResult = null;
                    String msg = overrideType + ", overrideVersion: " + overrideVersion + ", not valid";
                    onCheckFailed(kResultCode.SDKOverride_ClientRealVersionNotMatched, msg);
                    continue;
                }

                String realVersion = AppInfo.getExternalRealVersion(mPersistentAssetsDataPath);
                if (realVersion == null || realVersion.isEmpty()) {
                    Utile.SetSharedPreferences(mActivity, "__SDKOverrideVersion" + overrideType + "__", "", true);
                    mCheckResult = null;
                    String msg = overrideType + ", realVersion: null or empty";
                    onCheckFailed(kResultCode.SDKOverride_ClientRealVersionNotMatched, msg);
                    continue;
                }
                // Suffix match: real version "1.0.0.3.12" ends with "3.12" and passes, while
                // "1.0.0.3.11" fails and the entry is wiped.
                if (!realVersion.endsWith(versions[0])) {
                    Utile.SetSharedPreferences(mActivity, "__SDKOverrideVersion" + overrideType + "__", "", true);
                    mCheckResult = null;
                    String msg = overrideType + ", realVersion: " + realVersion + ", not ends with overrideVersion[0]: " + versions[0];
                    onCheckFailed(kResultCode.SDKOverride_ClientRealVersionNotMatched, msg);
                    continue;
                }

                String overrideAssetsPATH = overrideAssetsPath;
                if (!overrideAssetsPath.endsWith("/")) overrideAssetsPATH += "/";
                if (mDEBUG) Log.d(TAG, "check, overrideType: " + overrideType + ", overrideAssetsPath: " + overrideAssetsPATH);
                // The directory name is the whole stored value, "--" included, e.g.
                // ".../patch/3.12--3.13/".
                overrideAssetsPATH += overrideVersion + "/";
                if (!new File(overrideAssetsPATH).exists()) {
                    Utile.SetSharedPreferences(mActivity, "__SDKOverrideVersion" + overrideType + "__", "", true);
                    mCheckResult = null;
                    String msg = overrideType + ", overrideAssetsPath: " + overrideAssetsPATH + ", not exists";
                    onCheckFailed(kResultCode.SDKOverride_AssetsPathNotExists, msg);
                    continue;
                }

                // SlowUpdate wipes its version entry before copying, so each staged patch is
                // attempted only once, even if the copy later fails.
                if (overrideType.contentEquals("SlowUpdate")) {
                    Utile.SetSharedPreferences(mActivity, "__SDKOverrideVersion" + overrideType + "__", "", true);
                    mFromVersion = versions[0];
                    mToVersion = versions[1];
                    mOverrideAssetsPath = overrideAssetsPATH;
                    mOverrideType = overrideType;
                    mCheckResult = checkResult;
                    // Returns right after starting the copy thread. The break keeps PreDownload
                    // from being evaluated in the same run.
                    copyAssets();
                    break;
                }
                else if (overrideType.contentEquals("PreDownload")) {
                    String overrideTimeStart = Utile.GetSharedPreferences(mActivity, "__SDKOverrideTimeStart__", "");
                    if (overrideTimeStart == null || overrideTimeStart.isEmpty()) {
                        Utile.SetSharedPreferences(mActivity, "__SDKOverrideVersion" + overrideType + "__", "", true);
                        String msg = overrideType + ", overrideTimeStart: null or empty";
                        onCheckFailed(kResultCode.SDKOverride_ClientTimestampEmpty, msg);
                        continue;
                    }
                    // A non-numeric value throws NumberFormatException. The outer catch turns that
                    // into SDKOverride_Error and ends the whole check.
                    long timestamp = Long.parseLong(overrideTimeStart);
                    long timeNow = System.currentTimeMillis() / 1000;
                    // Start time is in seconds, like timeNow. Before it, the type is skipped
                    // without a failure and its entries are kept, so a later launch can proceed.
                    if (timeNow < timestamp) {
                        if (mDEBUG || mReportDetails) {
                            String msg = "overrideType: " + overrideType + ", overrideTimeStart: " + timestamp;
                            if (mDEBUG) Log.d(TAG, "check, " + msg);
                            if (mReportDetails) report(overrideType, "[DEBUG]" + msg);
                        }
                        continue;
                    }

                    String overrideServerHttpUrl = Utile.GetSharedPreferences(mActivity, "__SDKOverrideServerHttpUrl__", "");
                    // The URL must start with "http", which also admits "https" URLs.
                    if (overrideServerHttpUrl == null || overrideServerHttpUrl.isEmpty() || !overrideServerHttpUrl.startsWith("http")) {
                        String msg = overrideType + ", serverHttpUrl: " + (overrideServerHttpUrl != null ? overrideServerHttpUrl : "") + ", not valid";
                        onCheckFailed(kResultCode.SDKOverride_ServerHTTPUrlEmpty, msg);
                        continue;
                    }
                    mServerHttpUrl = overrideServerHttpUrl.trim();

                    if (mOverrideZoneId == null || mOverrideZoneId.isEmpty()) {
                        String msg = overrideType + ", overrideZoneId: null or empty";
                        onCheckFailed(kResultCode.SDKOverride_ClientZoneIdEmpty, msg);
                        continue;
                    }

                    // These statics must be set before checkServerVersion, because its callbacks
                    // and doCopyAssets read them rather than taking parameters.
                    mFromVersion = versions[0];
                    mToVersion = versions[1];
                    mOverrideAssetsPath = overrideAssetsPATH;
                    mOverrideType = overrideType;
                    mCheckResult = checkResult;
                    mOverrideTimeStamp = timestamp;
                    checkServerVersion();
                    break;
                }
                else {
                    // Reached only if kOverrideTypes holds a name other than the two handled
                    // above.
                    String msg = "check, overrideType: " + overrideType + ", not implemented";
                    onCheckFailed(kResultCode.SDKOverride_Error, msg);
                }
            }
        }
        catch (Throwable e) {
            // Any throw ends the run with SDKOverride_Error. The returned type may already be set
            // if the throw came from the step that was started.
            String msg = "check, Throwable: " + e.toString();
            onCheckFailed(kResultCode.SDKOverride_Error, msg);
        }
        return mOverrideType;
    }

    /**
     * Maps the finished type to the code passed to AppInfo.setPreDownloadType: PreDownload gives
     * 1, SlowUpdate gives 2, and empty or any other name gives 0. It then reports and schedules
     * the callback.
     */
    private static void onCheckSucceeded() {
        Utile.SetSharedPreferences(mActivity, "__SDKOverrideError__", "", true);
        if (mDEBUG) Log.d(TAG, "onCheckSucceeded: " + mOverrideType);
        if (TextUtils.isEmpty(mOverrideType)) {
            AppInfo.setPreDownloadType(0);
        }
        else if ("PreDownload".equals(mOverrideType)) {
            AppInfo.setPreDownloadType(1);
        }
        else if ("SlowUpdate".equals(mOverrideType)) {
            AppInfo.setPreDownloadType(2);
        }
        else {
            AppInfo.setPreDownloadType(0);
        }
        report(mOverrideType, "onCheckSucceeded: " + mOverrideType);
        if (mCheckResult != null) {
            Handler handler = null;
            try {
                // Called from the copy thread, so posting to the main looper moves the callback
                // onto the main thread after 50 ms.
                handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // mCheckResult is read again when the runnable runs, so a check() that
                        // nulled it in the meantime suppresses the call.
                        if (mCheckResult != null) {
                            mCheckResult.onSucceeded();
                        }
                    }
                }, 50);
            }
            catch (Throwable e) {
                if (mDEBUG) Log.e(TAG, "onCheckSucceeded, Throwable: " + e.toString());
                if (mCheckResult != null) {
                    mCheckResult.onSucceeded();
                }
            }
        }
    }

    private static void onCheckFailed(kResultCode errorCode, String errorMsg) {
        if (errorMsg == null) errorMsg = "null";
        String msg = "errorCode: " + errorCode + ", errorMsg: (" + errorMsg + ")";
        // The stored text looks like "errorCode: SDKOverride_VersionEmpty, errorMsg: (SlowUpdate,
        // overrideVersion: null or empty)".
        Utile.SetSharedPreferences(mActivity, "__SDKOverrideError__", msg, true);
        if (mDEBUG) Log.e(TAG, "onCheckFailed: " + mOverrideType + ", " + msg);
        report(mOverrideType, "onCheckFailed: " + mOverrideType + ", " + msg);
        if (mCheckResult != null) {
            Handler handler =null;
            try {
                // errorMsg may be reassigned above, so the anonymous Runnable cannot capture it;
                // this effectively final copy is captured instead.
                String eMsg = errorMsg;
                handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCheckResult != null) {
                            mCheckResult.onFailed(errorCode, eMsg);
                        }
                    }
                }, 50);
            }
            catch (Throwable e) {
                if (mDEBUG) Log.e(TAG, "onCheckFailed, Throwable: " + e.toString());
                if (mCheckResult != null) {
                    mCheckResult.onFailed(errorCode, errorMsg);
                }
            }
        }
    }

    private static void copyAssets() {
        if (mDEBUG) Log.d(TAG, "copyAssets, overrideType: " + mOverrideType + ", fromVersion: " + mFromVersion + ", toVersion: " + mToVersion + ", overrideAssetsPath: " + mOverrideAssetsPath);
        doCopyAssets();
    }

    private static void checkServerVersion() {
        // A call made while a request is pending returns without starting a request and without
        // any callback.
        if (mIsCheckingServerVersion) {
            if (mDEBUG) Log.w(TAG, "checkServerVersion, checking...");
            return;
        }
        mIsCheckingServerVersion = true;
        mIsServerVersionReturned = false;
        // Captured by the fallback timer to detect whether a newer request has started since.
        final int serverCheckGen = ++mServerCheckGen;
        if (mDEBUG) Log.d(TAG, "checkServerVersion, overrideType: " + mOverrideType + ", fromVersion: " + mFromVersion + ", toVersion: " + mToVersion + ", overrideAssetsPath: " + mOverrideAssetsPath + ", zoneId: " + mOverrideZoneId);

        String requestUrl = mServerHttpUrl;

        try {
            if (requestUrl.endsWith("/")) {
                while (requestUrl.endsWith("/")) {
                    requestUrl = requestUrl.substring(0, requestUrl.length() - 1);
                }
                requestUrl += "?";
            }
            else if (!requestUrl.endsWith("?")) {
                requestUrl += "?";
            }
            requestUrl += "channel=" + AppInfo.getChannel() + "&zoneid=" + mOverrideZoneId;
            if (mDEBUG) Log.d(TAG, "checkServerVersion, requestUrl: " + requestUrl);
            try {
                // A value of "0" (the default) keeps the current timeout. A parsed value stays in
                // the static field for later calls, and a non-numeric value is caught below.
                String s = Utile.GetSharedPreferences(mActivity, "__SDKOverrideServerHttpTimeoutMS__", "0");
                if (s == null || s.contentEquals("0")) {
                    if (mDEBUG || mReportDetails) {
                        s = "checkServerVersion, timeout: " + (s != null ? s : "null") + ", not valid";
                        if (mDEBUG) Log.w(TAG, s);
                        if (mReportDetails) report(mOverrideType, "[DEBUG]" + s);
                    }
                }
                else {
                    mServerRequestTimeoutMS = Integer.parseInt(s);
                }
            }
            catch (Throwable e) {
                if (mDEBUG || mReportDetails) {
                    String msg = "checkServerVersion, parse timeout Throwable: " + e.toString();
                    if (mDEBUG) Log.e(TAG, msg);
                    if (mReportDetails) report(mOverrideType, "[DEBUG]" + msg);
                }
            }
        }
        catch (Throwable e) {
            if (mDEBUG || mReportDetails) {
                String msg = "checkServerVersion, parse url Throwable: " + e.toString();
                if (mDEBUG) Log.e(TAG, msg);
                if (mReportDetails) report(mOverrideType, "[DEBUG]" + msg);
            }
        }

        // Clamp example: 15000 or 0 becomes 2000, while 5000 is kept.
        if (mServerRequestTimeoutMS <= 0 || mServerRequestTimeoutMS > 10 * 1000) {
            mServerRequestTimeoutMS = 2000;
        }

        // fallback timer in case the request never returns
        try {
            // Fires after twice the timeout, e.g. 4000 ms for 2000. It delivers code -1 and the
            // single pseudo-version "timeout2000", which never equals mToVersion, so the check
            // fails with SDKOverride_ServerVersionsNotMatched. If the response came first,
            // mIsServerVersionReturned turns this into a no-op.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (serverCheckGen != mServerCheckGen) return;
                    String str = "timeout" + mServerRequestTimeoutMS;
                    if (mDEBUG) Log.d(TAG, "checkServerVersion, " + str);
                    onServerVersionReturn(-1, new String[]{ str, }, "");
                }
            }, mServerRequestTimeoutMS * 2);
        }
        catch (Throwable e) {
            if (mDEBUG) Log.e(TAG, "checkServerVersion, timer Throwable: " + e.toString());
        }

        // Uses mServerHttpMethod ("POST") with the same clamped timeout for connecting, reading
        // and writing.
        HttpWebRequest http = new HttpWebRequest(requestUrl);
        http.setLoggable(mDEBUG);
        http.setMethod(mServerHttpMethod);
        http.setConnectTimeoutMS(mServerRequestTimeoutMS);
        http.setReadTimeoutMS(mServerRequestTimeoutMS);
        http.setWriteTimeoutMS(mServerRequestTimeoutMS);
        http.begin(new IAsyncCallback() {
            @Override
            public OutputStream getOutputStream(int responseCode) {
                if (mDEBUG) Log.d(TAG, "checkServerVersion, HttpWebRequest, getOutputStream, code: " + responseCode);
                if (mServerBAOutputStream != null) {
                    mServerBAOutputStream.reset();
                }
                else {
                    mServerBAOutputStream = new ByteArrayOutputStream();
                }
                return mServerBAOutputStream;
            }
            @Override
            public InputStream getInputStream() {
                // no input
                return null;
            }
            @Override
            public void onResult(IWebResponse response) {
                if (mDEBUG) Log.d(TAG, "checkServerVersion, HttpWebRequest, onResult, response: " + response.toString());
                String serverResponse = "";
                List<String> recVersions = new ArrayList<>();
                int serverCode = -1;
                try {
                    if (mServerBAOutputStream != null) {
                        // Decoded with the platform default charset.
                        serverResponse = new String(mServerBAOutputStream.toByteArray());
                        if (serverResponse.length() > 0) {
                            if (mDEBUG) Log.d(TAG, "checkServerVersion, HttpWebRequest, onResult, serverResponse: " + serverResponse);
                            JSONObject json = new JSONObject(serverResponse);
                            // "Code" may be a JSON number or a numeric string. If the string is
                            // not numeric, parseInt throws, serverCode stays -1 and the list stays
                            // empty.
                            serverCode = json.optInt( "Code", -1);
                            if (serverCode < 0) {
                                serverCode = Integer.parseInt(json.optString( "Code", "-1"));
                            }
                            if (serverCode == 0) {
                                String clientVersionsFromServer = json.optString("ClientVersion", "");
                                if (clientVersionsFromServer == null || clientVersionsFromServer.length() <= 0) {
                                    if (mDEBUG) Log.e(TAG, "checkServerVersion, clientVersionsFromServer: null or empty");
                                    report(mOverrideType, "checkServerVersion, clientVersionsFromServer: null or empty");
                                }
                                else {
                                    // ";"-separated full versions, each needing exactly five dot
                                    // parts; the last two form the resource version. For example,
                                    // "1.0.0.3.13;1.0.0.3.14" yields "3.13" and "3.14". Entries of
                                    // other shapes are reported and skipped.
                                    String[] clientVersions = clientVersionsFromServer.split(";");
                                    for (int i = 0; i < clientVersions.length; i++) {
                                        String clientVersion = clientVersions[i];
                                        // resource version is made of the 4th and 5th dot-separated parts
                                        String[] arr = clientVersion.split("\\.");
                                        if (arr != null && arr.length == 5) {
                                            if (arr[3] != null && arr[3].length() > 0 && arr[4] != null && arr[4].length() > 0) {
                                                String clientResVersion = arr[3] + "." + arr[4];
                                                if (mDEBUG) Log.d(TAG, "checkServerVersion, clientResVersion: " + clientResVersion);
                                                recVersions.add(clientResVersion);
                                            }
                                            else {
                                                String msg = "checkServerVersion, clientVersion[3]: " + (arr[3] != null ? arr[3] : "null") + ", clientVersion[4]: " + (arr[4] != null ? arr[4] : "null") + ", not valid";
                                                if (mDEBUG) Log.e(TAG, msg);
                                                report(mOverrideType, msg);
                                            }
                                        }
                                        else {
                                            String msg = "checkServerVersion, clientVersion: " + clientVersion + ", null or error length: " + (arr != null ? arr.length : -1);
                                            if (mDEBUG) Log.e(TAG, msg);
                                            report(mOverrideType, msg);
                                        }
                                    }
                                }
                            }
                            else {
                                String msg = "checkServerVersion, serverCode: " + serverCode;
                                if (mDEBUG) Log.e(TAG, msg);
                                report(mOverrideType, msg);
                            }
                        }
                        // Dropped only after a parse without a throw; getOutputStream allocates a
                        // new buffer when it is null.
                        mServerBAOutputStream = null;
                    }
                }
                catch (Throwable e) {
                    String msg = "checkServerVersion, Throwable: " + e.toString();
                    Log.e(TAG, msg);
                    report(mOverrideType, msg);
                }
                // Always called, even after errors. An empty collected list makes
                // onServerVersionReturn fail with SDKOverride_ServerVersionsEmpty.
                onServerVersionReturn(serverCode, recVersions.toArray(new String[0]), serverResponse);
            }
        });
    }

    private static void onServerVersionReturn(int serverCode, String[] clientVersionsFromServer, String serverResponse) {
        // First caller wins, whether the response or the fallback timer. Later calls return with
        // no effect.
        if (mIsServerVersionReturned) return;
        mIsServerVersionReturned = true;
        mIsCheckingServerVersion = false;
        if (clientVersionsFromServer == null || clientVersionsFromServer.length <= 0) {
            // The URL and raw response are URL-encoded before being put into the stored and
            // reported message.
            String msg = "onServerVersionReturn, client version list is null or empty. code: " + serverCode + ", zoneId: " + mOverrideZoneId + ", serverHttpUrl: " + encode(mServerHttpUrl) + ", serverResponse: " + encode(serverResponse);
            onCheckFailed(kResultCode.SDKOverride_ServerVersionsEmpty, msg);
            return;
        }
        for (int i = 0; i < clientVersionsFromServer.length; i++) {
            String clientVersion = clientVersionsFromServer[i];
            if (clientVersion == null || clientVersion.isEmpty()) continue;
            // Exact string match against the "to" half of the stored pair, e.g. "3.13".
            if (clientVersion.contentEquals(mToVersion)) {
                if (mDEBUG) Log.d(TAG, "onServerVersionReturn, " + mToVersion + " is matched in client version list[" + String.join(",", clientVersionsFromServer) + "]");
                // Both PreDownload entries are wiped before the copy starts, so the patch is not
                // checked again on the next launch even if the copy fails.
                Utile.SetSharedPreferences(mActivity, "__SDKOverrideVersionPreDownload__", "", true);
                Utile.SetSharedPreferences(mActivity, "__SDKOverrideTimeStart__", "", true);
                doCopyAssets();
                return;
            }
        }
        String msg = "onServerVersionReturn, " + mToVersion + " is not matched in client version list[" + String.join(",", clientVersionsFromServer) + "]";
        onCheckFailed(kResultCode.SDKOverride_ServerVersionsNotMatched, msg);
    }

    private static void doCopyAssets() {
        if (mOverrideAssetsPath == null || mOverrideAssetsPath.length() <= 0) {
            String msg = "doCopyAssets, overrideType: " + mOverrideType + ", fromVersion: " + mFromVersion + ", toVersion: " + mToVersion + ", override assets path is null or empty";
            onCheckFailed(kResultCode.SDKOverride_AssetsPathEmpty, msg);
            return;
        }
        // A second copy request while one runs fails at once with SDKOverride_Error instead of
        // waiting.
        if (mIsCopyingAssets) {
            if (mDEBUG) Log.w(TAG, "doCopyAssets, copying...");
            onCheckFailed(kResultCode.SDKOverride_Error, "doCopyAssets, overrideType: " + mOverrideType + ", toVersion: " + mToVersion + ", copying...");
            return;
        }
        mIsCopyingAssets = true;
        // File hashing and moving run on a named background thread; the result comes back only
        // through onCheckSucceeded or onCheckFailed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long timeEnd = 0;
                long elapsedTime = 0;
                String msg = "";
                try {
                    long timeBegin = System.currentTimeMillis();
                    if (mDEBUG) Log.d(TAG, "doCopyAssets, overrideAssetsPath: " + mOverrideAssetsPath);

                    // 读取patch目录里的BinaryPatchMD5.xml和PatchFileList_SDK.xml
                    File file = new File(mOverrideAssetsPath, "Document/android/BinaryPatchMD5.xml");
                    // Strict read: items without an md5 are dropped. A missing or empty list is
                    // only logged, and files then fall back to PatchFileList_SDK.xml in
                    // verifyMD5OrExists.
                    HashMap<String, String> binaryPatchMD5Map = readXMLMD5(file, true);
                    if (binaryPatchMD5Map == null || binaryPatchMD5Map.isEmpty()) {
                        if (mDEBUG) {
                            msg = "doCopyAssets, BinaryPatchMD5.xml null or empty in overrideAssetsPath: " + file.getAbsolutePath();
                            Log.w(TAG, msg);
                        }
                    }

                    File file_list = new File(mOverrideAssetsPath, "PatchFileList_SDK.xml");
                    // Lenient read: items without an md5 are stored as "empty", which means an
                    // existence check only. This list is required and the copy fails without it.
                    HashMap<String, String> pathListMD5Map = readXMLMD5(file_list, false);
                    if (pathListMD5Map == null || pathListMD5Map.isEmpty()) {
                        msg = "doCopyAssets, PatchFileList_SDK.xml null or empty in overrideAssetsPath: " + file_list.getAbsolutePath();
                        onCheckFailed(kResultCode.SDKOverride_AssetsPathPatchListMD5Missing, msg);
                        return;
                    }

                    // 获取patch目录里的所有文件
                    List<File> files = getAllFiles(mOverrideAssetsPath);
                    if (files == null || files.size() <= 0) {
                        msg = "doCopyAssets, files null or empty in overrideAssetsPath: " + mOverrideAssetsPath;
                        onCheckFailed(kResultCode.SDKOverride_AssetsPathFilesEmpty, msg);
                        return;
                    }

                    // 校验patch目录里的文件的MD5值
                    byte buf[] = null;
                    // Pass 1 checks the source files and runs unless the preference holds
                    // something other than "1". The 16 KB buffer is reused by pass 2.
                    String sVerify1 = Utile.GetSharedPreferences(mActivity, "__SDKOverrideVerify1__", "1");
                    if (sVerify1 != null && sVerify1.contentEquals("1")) {
                        buf = new byte[16384];
                        msg = verifyMD5OrExists(1, mOverrideAssetsPath, files, mOverrideAssetsPath, binaryPatchMD5Map, pathListMD5Map, buf);
                        if (msg != null && !msg.isEmpty()) {
                            onCheckFailed(kResultCode.SDKOverride_AssetsPathMD5Invalid, msg);
                            return;
                        }
                    }

                    // 拷贝patch目录里的所有文件到persistentAssetsData目录里
                    try {
                        for (int i = 0; i < files.size(); i++) {
                            File fromFile = files.get(i);
                            // Stripping the source prefix gives keys like "Document/a.bin" from
                            // "/sdcard/patch/3.12--3.13/Document/a.bin". Each file keeps that
                            // layout under the persistent path.
                            String relativePath = fromFile.getAbsolutePath().replace(mOverrideAssetsPath, "");
                            File toFile = new File(mPersistentAssetsDataPath, relativePath);
                            // A non-empty return from Utile.moveFile is treated as a failure
                            // message, and the first failure stops the copy.
                            msg = Utile.moveFile(fromFile, toFile);
                            if (msg != null && !msg.isEmpty()) {
                                onCheckFailed(kResultCode.SDKOverride_AssetsPathCopyFailed, msg);
                                return;
                            }
                            else {
                                if (mDEBUG || mReportDetails) {
                                    msg = "doCopyAssets, " + (i + 1) + "/" + files.size() + ", " + "FROM: " + fromFile.getAbsolutePath() + ", TO: " + toFile.getAbsolutePath();
                                    if (mDEBUG) Log.d(TAG, msg);
                                    if (mReportDetails) report(mOverrideType, "[DEBUG]" + msg);
                                }
                            }
                        }
                    }
                    catch (Throwable e) {
                        // A throw during the moves is logged and reported but does not end the
                        // copy here. Pass 2 then checks what reached the destination.
                        msg = "doCopyAssets, copyFile, Throwable: " + e.toString();
                        Log.e(TAG, msg);
                        report(mOverrideType, msg);
                    }

                    // 校验patch目录里的文件是否已经成功拷贝到persistentAssetsData目录里
                    String sVerify2 = Utile.GetSharedPreferences(mActivity, "__SDKOverrideVerify2__", "1");
                    if (sVerify2 != null && sVerify2.contentEquals("1")) {
                        if (buf == null) {
                            buf = new byte[16384];
                        }
                        msg = verifyMD5OrExists(2, mPersistentAssetsDataPath, files, mOverrideAssetsPath, binaryPatchMD5Map, pathListMD5Map, buf);
                        if (msg != null && !msg.isEmpty()) {
                            onCheckFailed(kResultCode.SDKOverride_PersistentAssetsPathMD5Invalid, msg);
                            return;
                        }
                    }

                    // After the files are in place, realversion_u5.xml is renamed onto
                    // realversion.xml. If it is absent, that is not an error.
                    File file_u5 = new File(mPersistentAssetsDataPath, "version/android/realversion_u5.xml");
                    if (file_u5.exists()) {
                        File file_real = new File(mPersistentAssetsDataPath, "version/android/realversion.xml");
                        msg = Utile.moveFile(file_u5, file_real);
                        if (msg != null && !msg.isEmpty()) {
                            onCheckFailed(kResultCode.SDKOverride_PersistentAssetsPathCopyFailed, msg);
                            return;
                        }
                        else {
                            if (mDEBUG || mReportDetails) {
                                msg = "doCopyAssets, rename realversion_u5.xml, " + "FROM: " + file_u5.getAbsolutePath() + ", TO: " + file_real.getAbsolutePath();
                                if (mDEBUG) Log.d(TAG, msg);
                                if (mReportDetails) report(mOverrideType, "[DEBUG]" + msg);
                            }
                        }
                    }

                    timeEnd = System.currentTimeMillis();
                    elapsedTime = timeEnd - timeBegin;
                    // Copy duration in milliseconds, stored per type, e.g. under
                    // "__SDKOverrideTimeSlowUpdate__".
                    Utile.SetSharedPreferences(mActivity, "__SDKOverrideTime" + mOverrideType + "__", "" + elapsedTime, true);
                    if (mDEBUG || mReportDetails) {
                        msg = "doCopyAssets: " + mOverrideType + ", elapsedTime: " + elapsedTime + " milliseconds";
                        if (mDEBUG) Log.d(TAG, msg);
                        if (mReportDetails) report(mOverrideType, "[DEBUG]" + msg);
                    }
                    onCheckSucceeded();
                }
                catch (Throwable e) {
                    msg = "doCopyAssets, Throwable: " + e.toString();
                    onCheckFailed(kResultCode.SDKOverride_Error, msg);
                }
                finally {
                    // Runs on every exit, including the early returns, so a failed copy never
                    // blocks the next one.
                    mIsCopyingAssets = false;
                }
            }
        }, TAG + "-doCopyAssets").start();
    }

    /**
     * Returns "" when every file passes, or the first failure message. A file with a
     * BinaryPatchMD5.xml entry is checked by case-insensitive MD5. Otherwise a
     * PatchFileList_SDK.xml entry either demands a matching MD5 or, when it is "empty", only
     * existence. A file in neither list only has to exist. verifyIndex only labels the messages.
     */
    private static String verifyMD5OrExists(int verifyIndex, String verifyAssetsPath, List<File> files, String overrideAssetsPath, HashMap<String, String> binaryPatchMD5Map, HashMap<String, String> pathListMD5Map, byte[] buf) {
        String relativePath = "";
        String msg = "";
        try {
            for (int i = 0; i < files.size(); i++) {
                File toFile = files.get(i);
                relativePath = toFile.getAbsolutePath().replace(overrideAssetsPath, "");
                String verifyPath = verifyAssetsPath + relativePath;
                // Keys are the prefix-stripped relative paths, so the XML "name" attributes must
                // use the same form, e.g. "Document/a.bin".
                String patchMD5 = binaryPatchMD5Map.get(relativePath);
                if (patchMD5 != null && !patchMD5.isEmpty()) {
                    String md5 = HashUtils.FileMD5(verifyPath, buf);
                    if (md5 == null || md5.isEmpty() || !md5.equalsIgnoreCase(patchMD5)) {
                        msg = "verifyMD5OrExists" + verifyIndex + "(BinaryPatchMD5.xml), " + (i + 1) + "/" + files.size() + ", file: " + relativePath + ", md5: " + (md5 != null ? md5.toLowerCase() : "null") + ", not matched, patchMD5: " + patchMD5 + ", verifyPath: " + verifyPath;
                        return msg;
                    }
                    if (mDEBUG || mReportDetails) {
                        msg = "verifyMD5OrExists" + verifyIndex + "(BinaryPatchMD5.xml), " + (i + 1) + "/" + files.size() + ", file: " + relativePath + ", md5: " + md5.toLowerCase() + ", matched, patchMD5: " + patchMD5 + ", verifyPath: " + verifyPath;
                        if (mDEBUG) Log.d(TAG, msg);
                        if (mReportDetails) report(mOverrideType, "[DEBUG]" + msg);
                    }
                }
                else {
                    String patchMD5_2 = pathListMD5Map.get(relativePath);
                    if (patchMD5_2 != null && !patchMD5_2.isEmpty()) {
                        if (patchMD5_2.contentEquals("empty")) {
                            if (!new File(verifyPath).exists()) {
                                msg = "verifyMD5OrExists" + verifyIndex + "(PatchFileList_SDK.xml), " + (i + 1) + "/" + files.size() + ", file: " + relativePath + ", not exists, verifyPath: " + verifyPath;
                                return msg;
                            }
                            if (mDEBUG || mReportDetails) {
                                msg = "verifyMD5OrExists" + verifyIndex + "(PatchFileList_SDK.xml), " + (i + 1) + "/" + files.size() + ", file: " + relativePath + ", exists, verifyPath: " + verifyPath;
                                if (mDEBUG) Log.d(TAG, msg);
                                if (mReportDetails) report(mOverrideType, "[DEBUG]" + msg);
                            }
                        }
                        else {
                            String md5 = HashUtils.FileMD5(verifyPath, buf);
                            if (md5 == null || md5.isEmpty() || !md5.equalsIgnoreCase(patchMD5_2)) {
                                msg = "verifyMD5OrExists" + verifyIndex + "(PatchFileList_SDK.xml), " + (i + 1) + "/" + files.size() + ", file: " + relativePath + ", md5: " + (md5 != null ? md5.toLowerCase() : "null") + ", not matched, patchMD5: " + patchMD5_2 + ", verifyPath: " + verifyPath;
                                return msg;
                            }
                            if (mDEBUG || mReportDetails) {
                                msg = "verifyMD5OrExists" + verifyIndex + "(PatchFileList_SDK.xml), " + (i + 1) + "/" + files.size() + ", file: " + relativePath + ", md5: " + md5.toLowerCase() + ", matched, patchMD5: " + patchMD5_2 + ", verifyPath: " + verifyPath;
                                if (mDEBUG) Log.d(TAG, msg);
                                if (mReportDetails) report(mOverrideType, "[DEBUG]" + msg);
                            }
                        }
                    }
                    else {
                        if (!new File(verifyPath).exists()) {
                            msg = "verifyMD5OrExists" + verifyIndex + ", " + (i + 1) + "/" + files.size() + ", file: " + relativePath + ", not exists, verifyPath: " + verifyPath;
                            return msg;
                        }
                        if (mDEBUG || mReportDetails) {
                            msg = "verifyMD5OrExists" + verifyIndex + ", " + (i + 1) + "/" + files.size() + ", file: " + relativePath + ", exists, verifyPath: " + verifyPath;
                            if (mDEBUG) Log.d(TAG, msg);
                            if (mReportDetails) report(mOverrideType, "[DEBUG]" + msg);
                        }
                    }
                }
            }
        }
        catch (Throwable e) {
            msg = "verifyMD5OrExists" + verifyIndex + ", Throwable: " + e.toString();
            return msg;
        }
        return "";
    }

    /**
     * Reads <item name="..." md5="..."/> elements from the file and returns a name-to-md5 map. A
     * missing file gives an empty map, and a parse error returns the items read so far. With
     * mustHasAllFiles, items without an md5 are reported and left out; without it they map to
     * "empty".
     */
    private static HashMap<String, String> readXMLMD5(File file, boolean mustHasAllFiles) {
        HashMap<String, String> md5Map = new HashMap<>();
        XmlPullParser xmlPullParser = null;
        FileInputStream fileInputStream = null;
        String msg = "";
        try {
            if (file.exists()) {
                if (mDEBUG) Log.d(TAG, "readXMLMD5, filePath: " + file.getAbsolutePath());
                String ABI = CPUArch.getFolderName(mActivity);
                boolean addItem;
                fileInputStream = new FileInputStream(file);
                xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(fileInputStream, "UTF-8");
                int eventType = xmlPullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            String nodeName = xmlPullParser.getName();
                            if (nodeName.equals("root")) {
                                // do nothing
                            }
                            else if (nodeName.equals("item")) {
                                String item_name = xmlPullParser.getAttributeValue(null, "name");
                                if (item_name == null || item_name.isEmpty()) {
                                    Log.e(TAG, "readXMLMD5, name is null or empty");
                                }
                                else {
                                    addItem = true;
                                    // skip native libraries of other ABIs
                                    if (item_name.startsWith("comlibs") && !item_name.contains(ABI)) {
                                        addItem = false;
                                        if (mDEBUG) Log.d(TAG, "readXMLMD5, ignore name: " + item_name);
                                    }

                                    if (addItem) {
                                        String item_md5 = xmlPullParser.getAttributeValue(null, "md5");
                                        if (item_md5 == null || item_md5.isEmpty()) {
                                            if (mustHasAllFiles) {
                                                msg = "readXMLMD5, name: " + item_name + ", md5 is null or empty";
                                                Log.e(TAG, msg);
                                                report(mOverrideType, msg);
                                            }
                                            else {
                                                if (mDEBUG) Log.d(TAG, "readXMLMD5, name: " + item_name + ", md5: empty");
                                                md5Map.put(item_name, "empty");
                                            }
                                        }
                                        else {
                                            if (mDEBUG) Log.d(TAG, "readXMLMD5, name: " + item_name + ", md5: " + item_md5);
                                            md5Map.put(item_name, item_md5);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    eventType = xmlPullParser.next();
                }
            }
        }
        catch (Throwable e) {
            msg = "readXMLMD5, Throwable: " + e.toString();
            Log.e(TAG, msg);
            report(mOverrideType, msg);
        }
        finally {
            if (fileInputStream != null)
            {
                try {
                    fileInputStream.close();
                }
                catch (Throwable e) {
                    Log.e(TAG, "readXMLMD5, close, Throwable: " + e.toString());
                }
            }
        }
        return md5Map;
    }

    /**
     * Recursively collects regular files depth-first; directories themselves are not added. Any
     * path containing "comlibs" but not the current ABI folder name is left out. A throw is
     * reported and the files collected so far in that call are returned.
     */
    private static List<File> getAllFiles(String filePath) {
        List<File> files = new ArrayList<>();
        if (filePath != null && filePath.length() > 0) {
            File toFile = null;
            String msg = "";
            try {
                toFile = new File(filePath);
                if (toFile.exists()) {
                    if (toFile.isDirectory()) {
                        File[] arr = toFile.listFiles();
                        if (arr != null && arr.length > 0) {
                            for (int i = 0; i < arr.length; i++) {
                                files.addAll(getAllFiles(arr[i].getAbsolutePath()));
                            }
                        }
                    }
                    else {
                        boolean addItem = true;
                        String path = toFile.getAbsolutePath();
                        // skip native libraries of other ABIs
                        if (path.contains("comlibs") && !path.contains(CPUArch.getFolderName(mActivity))) {
                            if (mDEBUG) Log.d(TAG, "getAllFiles, ignore file: " + path);
                            addItem = false;
                        }
                        if (addItem) {
                            files.add(toFile); // collect file to copy
                        }
                    }
                }
            }
            catch (Throwable e) {
                msg = "getAllFiles, Throwable: " + e.toString();
                Log.e(TAG, msg);
                report(mOverrideType, msg);
            }
        }
        return files;
    }

    /**
     * URL-encodes with the one-argument URLEncoder.encode. If that throws or yields "", the raw
     * input is used, or "null" for null input.
     */
    private static String encode(String s) {
        String str = "";
        try {
            str = URLEncoder.encode(s);
        } catch (Throwable e) {
            Log.e(TAG, "encode, Throwable: " + e.toString());
        }
        if (str == null || str.isEmpty()) {
            str = s != null ? s : "null";
        }
        return str;
    }

    /**
     * Every report goes through SDKReportManager with the event name "SDKOverride", the stored
     * account and zone ids, the message and the override type.
     */
    private static void report(String type, String msg) {
        SDKReportManager.getInstance().reportColdStartApp(mActivity, "SDKOverride", mOverrideAccountId, mOverrideZoneId, msg, type);
    }

}
