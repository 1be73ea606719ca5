/*
 * Holds app, build and launch metadata for the whole process in static fields. The values come
 * from the packaged XML version files, package info, shared preferences and small private cache
 * files. Init(ctx, isGameProcess) must run first: it stores the context, parses version.xml and
 * realversion.xml from the assets and decides debug mode. InitActivity then stores the activity,
 * loads identifiers and advances the per-install counters. Most getters return cached fields, but
 * the account, zone, region, ad-id and extract getters re-read storage when their cached value is
 * empty or non-positive. Counters are keyed per process type so that game and Java-only processes
 * keep separate tallies.
 */
package com.privotix.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;

/**
 * Every member is static, so all callers in one process read and write the same values, and there
 * is no instance state.
 */
public class AppInfo {

    private static final String TAG = "MLSDK-AppInfo";
    /**
     * Filled from PackageInfo.versionCode in Init. It stays 0 if the package lookup fails or Init
     * has not yet run.
     */
    private static int mAPKVersionCode;
    private static String mAPKVersionName = "";
    /**
     * Taken from the "version" attribute of the root element in version.xml. mStreamClientVersion
     * below is the same text with every dot removed.
     */
    private static String mStreamVersion = "";
    private static String mStreamClientVersion = "";
    private static String mLogIP = "";
    /**
     * Each port field becomes 0 when its attribute is missing or not a number, because
     * Integer.parseInt(null) also throws NumberFormatException.
     */
    private static int    mLogPort;
    private static String mLoginIP = "";
    private static int  mLoginPort;
    private static String mReportIP = "";
    private static int    mReportPort;
    /**
     * Starts as "nil" and is reset to "nil" in Init when the channel attribute is absent. Channel
     * tests elsewhere can therefore call methods on it without a null check.
     */
    private static String mChannel = "nil";
    private static String mAdjust = "";
    private static String mReportIPAgent = "";
    private static String mGetVersionUrl = "";
    /**
     * Set in Init from the adjust attribute and possibly forced on in InitActivity. Nearly every
     * diagnostic log line in this class is gated on it.
     */
    private static boolean mIsDebugMode;
    /**
     * 0 means the region is not known yet. getUSAreaInfo caches only positive values read from
     * player prefs, and it treats 1 and 2 as selectors for the global and US report endpoints.
     */
    private static AtomicInteger sUSAreaInfo = new AtomicInteger(0);

    /**
     * The US and global endpoint fields are replaced only when their attribute is non-empty, so a
     * missing attribute keeps "" or 0.
     */
    private static String mLoginIPUS = "";
    private static int mLoginPortUS = 0;
    private static String mReportIPUS = "";
    private static int mReportPortUS = 0;

    private static String mLoginIPGlobal = "";
    private static int mLoginPortGlobal = 0;
    private static String mReportIPGlobal = "";
    private static int mReportPortGlobal = 0;

    private static String mPkgEnv = "";

    /**
     * The same relative path is used inside the APK assets by Init and under the external files
     * directory by getExternalRealVersion. SetRealVersionFileRelativePath must run before Init for
     * the asset read to use a new path.
     */
    private static String mRealVersionFileRelativePath = "version/android/realversion.xml";
    private static String mStreamRealVersion = "";
    private static String mEngineVersion = "";
    private static String mEngineInnerVersion = "";
    private static String mEngineBuildVersion = "";
    private static String mSaRev = "";
    /**
     * Becomes true only when Init can open one specific metadata asset. It is never reset to
     * false.
     */
    private static boolean mIsSOSplit = false;
    private static String mOSVersion = "";

    private static String mGPSAdId = "";

    /**
     * Milliseconds since boot from SystemClock.elapsedRealtime, captured near the end of Init.
     */
    private static long mAppBeginTime = 0;
    /**
     * Holds the build id saved on the previous launch. InitActivity compares it with mAPKUUId to
     * detect a new build, then overwrites it in memory.
     */
    private static String mLastAPKUUId = "";
    private static String mAPKUUId = "";
    /**
     * Counts launches since the current build id was first seen. It restarts at 1 whenever the
     * build id changes.
     */
    private static long   mInstallLaunchCount = 0;

    /**
     * A random UUID kept in a private cache file. A cached value longer than 40 characters is
     * thrown away and replaced.
     */
    private static String mAppUUID = "";
    /**
     * Incremented once per InitActivity and persisted in a cache file, so it grows across
     * launches.
     */
    private static long   mAppClickId = 0;

    private static String mSceneName = "";
    private static String mSceneProcessId = "";
    private static String mSceneSessionId = "";


    private static String mExtractUUId = "";
    private static boolean mIsExtractAll = false;

    /**
     * Path inside the APK assets that Init opens for version.xml. It can be replaced through
     * SetVersionFileRelativePath.
     */
    private static String mVersionFileRelativePath = "version/android/version.xml";
    /**
     * Resolved lazily by GetAssetsFolderRelativePath and prefixed to external-storage paths such
     * as ForceDebug.dat and the external realversion.xml.
     */
    private static String mAssetsFolderRelativePath = "";
    /**
     * Not cleared between calls, so a value read earlier survives when a later call finds no file.
     */
    private static String mExternalRealVersion = "";
    /**
     * Stored by Init. getUSAreaInfo and the default-path branch of getExternalRealVersion depend
     * on it.
     */
    private static Context mContext;
    /**
     * Stored by InitActivity. The lazy account, zone and MLSDK getters pass it to storage helpers,
     * so before InitActivity they pass null.
     */
    private static Activity mActivity;

    private static int mGameLoginCount = 0;

    private static long mCSharpZoneId = 0;
    private static long mCSharpAccountId = 0;

    private static int mCClass = 1011;
    private static int mIfCClass = 0;

    /**
     * Loaded from the file cache and incremented in InitActivity, then incremented again by every
     * reload.
     */
    private static long mLaunchCount = 0;
    private static long mNativeZoneId = 0;
    private static long mNativeAccountId = 0;

    /**
     * Rebuilt on every getClientGameVersion call and cleared by reload, so it acts only as the
     * most recent result.
     */
    private static String mClientGameVersion = "";

    /**
     * Plain constants for callers of setExtractType; this class stores the extract type but never
     * interprets it.
     */
    public static final int s_extract_type_install = 1;
    public static final int s_extract_type_none = 0;
    public static final int s_extract_type_others = 2;

    /**
     * Appends the version name in parentheses when there is one: code 105 with name "1.0.5" gives
     * "105(1.0.5)", and an empty name gives just "105".
     */
    public static String getAPKVersion() {
        String strVersion = "" + mAPKVersionCode;
        if (mAPKVersionName != null && !mAPKVersionName.isEmpty()) {
            strVersion += "(" + mAPKVersionName + ")";
        }
        return strVersion;
    }

    public static int getAPKVersionCode() {
        return mAPKVersionCode;
    }

    public static String getAPKVersionName() {
        return mAPKVersionName;
    }

    public static boolean isDebugMode() {
        return mIsDebugMode;
    }
    public static String getVersion() {
        return mStreamVersion;
    }
    public static String getClientVersion() {
        return mStreamClientVersion;
    }
    public static String getLogIP() {
        return mLogIP;
    }
    public static int getLogPort() {
        return mLogPort;
    }
    public static String getLoginIP() {
        return mLoginIP;
    }
    public static int getLoginPort() {
        return mLoginPort;
    }
    public static String getReportIP() {
        return mReportIP;
    }
    public static int getReportPort() {
        return mReportPort;
    }
    public static String getChannel() {
        return mChannel;
    }
    public static String getAdjust() {
        return mAdjust;
    }
    /**
     * Once a positive value is cached, later calls return at once and do not reapply the endpoint
     * switch below. An exception while reading prefs leaves the result at 0 and the report
     * endpoint unchanged.
     */
    public static int getUSAreaInfo() {
        if (sUSAreaInfo.get() > 0) {
            return sUSAreaInfo.get();
        }

        int iUSAreaInfo = 0;
        try {
            iUSAreaInfo = UnityPlayerPrefs.getInt(mContext, "__is_cache_usa_area__", 0);
            if (iUSAreaInfo > 0) {
                sUSAreaInfo.set(iUSAreaInfo);
            }
        } catch (Throwable t) {
            if (mIsDebugMode) {
                Log.e(TAG, "getUSAreaInfo, Exception:" + t);
            }
        }

        // Overwrites the default report endpoint from version.xml, so later getReportIP and
        // getReportPort calls return the regional one. Values other than 1 or 2 leave it
        // untouched.
        if(iUSAreaInfo == 1) {
            mReportIP = mReportIPGlobal;
            mReportPort = mReportPortGlobal;
        }
        else if(iUSAreaInfo == 2) {
            mReportIP = mReportIPUS;
            mReportPort = mReportPortUS;
        }

        if (mIsDebugMode) {
            Log.e(TAG, "getUSAreaInfo, ret:" + iUSAreaInfo);
        }
        return iUSAreaInfo;
    }
    public static String getReportIPAgent() {
        return mReportIPAgent;
    }
    public static String getGetVersionUrl() {
        return mGetVersionUrl;
    }

    public static String getLoginIPUS() {
        return mLoginIPUS;
    }
    public static int getLoginPortUS() {
        return mLoginPortUS;
    }
    public static String getReportIPUS() {
        return mReportIPUS;
    }
    public static int getReportPortUS() {
        return mReportPortUS;
    }
    public static String getLoginIPGlobal() {
        return mLoginIPGlobal;
    }
    public static int getmLoginPortGlobal() {
        return mLoginPortGlobal;
    }
    public static String getReportIPGlobal() {
        return mReportIPGlobal;
    }
    public static int getReportPortGlobal() {
        return mReportPortGlobal;
    }
    public static String getPkgEnv() {
        return mPkgEnv;
    }

    public static String getRealVersion() {
        return mStreamRealVersion;
    }
    public static String getEngineVersion() {
        return mEngineVersion;
    }
    public static String getEngineInnerVersion() {
        return mEngineInnerVersion;
    }
    /**
     * Joins the two engine fields with a dash, for example "2021.3" and "5" give "2021.3-5". When
     * both are empty the result is just "-".
     */
    public static String getEngineFullVersion() {
        String engineVersion = AppInfo.getEngineVersion();
        String engineInnerVersion = AppInfo.getEngineInnerVersion();
        if (engineVersion == null) {
            engineVersion = "";
        }
        if (engineInnerVersion == null) {
            engineInnerVersion = "";
        }
        return engineVersion + "-" +engineInnerVersion;
    }
    public static String getEngineBuildVersion() {
        return mEngineBuildVersion;
    }
    public static String getSaRev() {
        return mSaRev;
    }
    public static boolean isSOSplit() {
        return mIsSOSplit;
    }
    public static String getOSVersion() {
        return mOSVersion;
    }

    /**
     * A null argument is ignored. An empty string is stored, which makes the next getGPSAdId(ctx)
     * call re-read preferences.
     */
    public static void setGPSAdId(String gPSAdId) {
        if(gPSAdId == null) {
            return;
        }

        mGPSAdId = gPSAdId;
    }
    public static String getGPSAdId() {
        return mGPSAdId;
    }
    /**
     * Returns the cached id when non-empty. Otherwise it reads "__GPSAdId__" from the shared
     * preference file and caches whatever it finds, including "". Read errors are swallowed and
     * leave the previous value.
     */
    public static String getGPSAdId(Context ctx) {
        if(mGPSAdId != null && !mGPSAdId.isEmpty()) {
            return mGPSAdId;
        }
        try {
            SharedPreferences pref = AppInfo.getSharedPrefs(ctx);
            mGPSAdId = pref.getString("__GPSAdId__", "");
        } catch(Throwable t) {
        }

        return mGPSAdId;
    }

    public static long getAppBeginTime() {
        return mAppBeginTime;
    }
    /**
     * Init calls this, so it overwrites any earlier time and logs only when debug mode is already
     * on.
     */
    public static void setAppBeginTime(final long time) {
        mAppBeginTime = time;
        if (mIsDebugMode) {
            Log.d(TAG, "setAppBeginTime: " + mAppBeginTime);
        }
    }

    public static String getLastAPKUUId() {
        return mLastAPKUUId;
    }
    public static String getAPKUUId() {
        return mAPKUUId;
    }

    /**
     * Delegates to getAppUUID, so it returns the same per-install UUID.
     */
    @Deprecated(since="1.8.88")
    public static String getInstallUUID(Activity act) {
        return AppInfo.getAppUUID(act);
    }
    public static long getInstallLaunchCount() {
        return mInstallLaunchCount;
    }

    /**
     * The activity argument is not used. The result is whatever InitActivity stored, or "" before
     * that.
     */
    public static String getAppUUID(Activity act) {
        return mAppUUID;
    }

    public static long getAppClickId() {
        return mAppClickId;
    }

    public static String getSceneName() {
        return mSceneName;
    }
    public static String getSceneProcessId() {
        return mSceneProcessId;
    }
    public static String getSceneSessionId() {
        return mSceneSessionId;
    }

    public static void setExtractUUId(String uuid) {
        mExtractUUId = uuid;
    }
    /**
     * Loads the value from storage only while the cached value is null or empty. A null act or a
     * read failure is caught and logged, and the result is then normalised to "" rather than null.
     */
    public static String getExtractUUId(final Activity act) {
        if(mExtractUUId == null || mExtractUUId.isEmpty()) {
            final String KEY__EXTRACT_UUID = "__Extracted_UUID__";
            try {
                final String uselessValue = "";
                mExtractUUId = Utile.GetSharedPreferences(act.getApplicationContext(), KEY__EXTRACT_UUID, uselessValue);
            } catch(Throwable t) {
                Log.e(TAG, "getExtractUUId, Throwable: " + t.toString());
            }
        }

        if (mExtractUUId == null) {
            mExtractUUId = "";
        }

        return mExtractUUId;
    }

    public static void setExtractAll(final boolean isExtractAll) {
        mIsExtractAll = isExtractAll;
    }
    /**
     * The activity argument is not used; the result is the flag last set through setExtractAll.
     */
    public static boolean getExtractAll(final Activity act) {
        return mIsExtractAll;
    }

    /**
     * Same as getExternalRealVersion with the default external assets location.
     */
    public static String getExternalClientVersion() {
        return getExternalRealVersion(null);
    }
    /**
     * A null or empty path resolves to the app's external files directory plus
     * GetAssetsFolderRelativePath(). A trailing slash is added before the realversion relative
     * path, so "/data/x" becomes "/data/x/version/android/realversion.xml".
     */
    public static String getExternalRealVersion(String path) {
        InputStream is = null;
        final String tagRoot = "root";
        final String attNameVersion = "realversion";

        try {
            // This branch uses mContext, so it fails unless Init has run; the catch below then
            // logs and falls through to the fallback.
            if(path == null || path.isEmpty()) {
                // NOTE: Assets Path
                path = mContext.getExternalFilesDir("").getAbsolutePath() + GetAssetsFolderRelativePath();
            }

            if(!path.endsWith("/")) {
                path += "/";
            }

            String filePath = path + mRealVersionFileRelativePath;
            final File file = new File(filePath);
            // A missing file is not an error; parsing is skipped and the fallback below decides
            // the result.
            if(file.exists()) {
                is = new FileInputStream(file);

                // Read XML
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8");
                int event = parser.getEventType();
                // Every root start tag overwrites the value, so the last root wins. A missing
                // realversion attribute yields null, which triggers the fallback.
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            // For every tag
                            if (parser.getName().equals(tagRoot)) {
                                mExternalRealVersion = parser.getAttributeValue(null, attNameVersion);
                            }
                            break;
                    }

                    event = parser.next();
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "getExternalRealVersion, Throwable: " + t.toString());
        } finally {
            // The stream is closed on both the normal and the failure path, and a close failure is
            // only logged.
            if(is != null) {
                try {
                    is.close();
                } catch (Throwable t) {
                    Log.e(TAG,"getExternalRealVersion, close, Throwable: " + t.toString());
                }
            }
        }

        // Falls back to the realversion packaged in the APK. The method therefore returns the
        // packaged value whenever no usable external version exists.
        if(mExternalRealVersion == null || mExternalRealVersion.isEmpty()) {
            mExternalRealVersion = mStreamRealVersion;
            if (mIsDebugMode) {
                Log.w(TAG, "getExternalClientVersion: " + mExternalRealVersion);
            }
        }

        return mExternalRealVersion;
    }

    @Deprecated
    public static int getGameLoginCount() {
        return mGameLoginCount;
    }

    public static void setCClass(int cClass) {
        mCClass = cClass;
    }
    public static int getCClass() {
        return mCClass;
    }

    public static void setIfCClass(int ifCClass) {
        mIfCClass = ifCClass;
    }
    public static int getIfCClass() {
        return mIfCClass;
    }

    private static int sExtractType = 0;
    private static int sExtractTime = 0;
    private static int sPreDownloadType = 0;

    private static boolean sChannelLite = false;
    private static boolean sChannelTaptest = false;

    /**
     * The extract, pre-download and class setters and getters below are plain value holders with
     * no checks.
     */
    public static void setExtractType(int extractType) {
        sExtractType = extractType;
    }

    public static int getExtractType() {
        return sExtractType;
    }

    public static void setExtractTime(int extractTime) {
        sExtractTime = extractTime;
    }

    public static int getExtractTime() {
        return sExtractTime;
    }

    public static void setPreDownloadType(int nPreDownloadType) {
        sPreDownloadType = nPreDownloadType;
    }

    public static int getPreDownloadType() {
        return sPreDownloadType;
    }

    /**
     * Triggers a load from storage only while the cached id is non-positive. The id stays 0 when
     * nothing numeric is stored.
     */
    public static long getCSharpZoneId() {
        if (mCSharpZoneId <= 0) {
            InitCSharpAccountInfo(mActivity);
        }
        return mCSharpZoneId;
    }

    public static long getCSharpAccountId() {
        if(mCSharpAccountId <= 0) {
            InitCSharpAccountInfo(mActivity);
        }
        return mCSharpAccountId;
    }

    /**
     * Performs another launch-count increment and stores it under the same process-specific key
     * InitActivity uses, e.g. "__LaunchCount__" for the game process and
     * "__LaunchCount_javaonly__" otherwise. It then refreshes the native ids and clears the client
     * game version.
     */
    public static void reload(final Activity act, final boolean isGameProcess) {
        final String KEY__LAUNCH_COUNT = "__LaunchCount";

        try {
            ++mLaunchCount;
            String key = KEY__LAUNCH_COUNT + (isGameProcess ? "" : "_javaonly") + "__";

            // The file cache is written first because InitActivity reads the count back from it;
            // the preference copy follows.
            writeFileCache(act, key, "" + mLaunchCount);

            SharedPreferences pref = AppInfo.getSharedPrefs(act);
            final SharedPreferences.Editor editor = pref.edit();
            editor.putLong(key, mLaunchCount);
            // commit writes synchronously and returns false on failure; apply then queues an
            // asynchronous write as a second attempt.
            if (!editor.commit()) {
                editor.apply();
            }

            if (mIsDebugMode) {
                Log.d(TAG, "reload, isGameProcess: " + isGameProcess + ", set LaunchCount: " + mLaunchCount);
            }
        } catch (Throwable t) {
            Log.e(TAG, "reload, Throwable: " + t.toString());
        }

        // Runs outside the try block, so the native ids are refreshed even when the count update
        // threw.
        InitNativeAccountInfo(act);
        mClientGameVersion = "";
    }

    public static long getLaunchCount() {
        return mLaunchCount;
    }

    /**
     * Like the C# getters, this reloads only while the id is non-positive. InitNativeAccountInfo
     * overwrites both native ids together.
     */
    public static long getNativeZoneId() {
        if (mNativeZoneId <= 0) {
            InitNativeAccountInfo(mActivity);
        }
        return mNativeZoneId;
    }

    public static long getNativeAccountId() {
        if(mNativeAccountId <= 0) {
            InitNativeAccountInfo(mActivity);
        }
        return mNativeAccountId;
    }

    private static long mMLSDKZoneId = 0;

    /**
     * Reads a string from player prefs and parses it. Empty, missing or non-numeric values leave
     * 0, so the lookup is retried on every call until a positive number is stored.
     */
    public static long getMLSDKZoneId() {
        if(mMLSDKZoneId <= 0) {
            try {
                String nativeZoneId = UnityPlayerPrefs.getString(mActivity,"MLSDK_zoneId","");
                if(!TextUtils.isEmpty(nativeZoneId)){
                    mMLSDKZoneId = Long.parseLong(nativeZoneId);
                }
            } catch(Throwable t) {
                if (mIsDebugMode) {
                    Log.e(TAG, "getMLSDKZoneId: Exception:"+t.toString());
                }
            }
        }
        return mMLSDKZoneId;
    }

    private static long mMLSDKAccountId = 0;

    public static long getMLSDKAccountId() {
        if(mMLSDKAccountId <= 0) {
            try {
                String nativeAccountId = UnityPlayerPrefs.getString(mActivity,"MLSDK_accountId","");
                if(!TextUtils.isEmpty(nativeAccountId)){
                    mMLSDKAccountId = Long.parseLong(nativeAccountId);
                }

            } catch(Throwable t) {
                if (mIsDebugMode) {
                    Log.e(TAG, "getMLSDKAccontId: Exception:"+t.toString());
                }
            }
        }
        return mMLSDKAccountId;
    }

    private static long mMLSDKLevel = 0;

    /**
     * Same lazy pattern as the MLSDK ids; a stored level of 0 or below is re-read on each call.
     */
    public static long getMLSDKLevel() {
        if(mMLSDKLevel <= 0) {
            try {
                String mLevel = UnityPlayerPrefs.getString(mActivity,"MLSDK_level","");
                if(!TextUtils.isEmpty(mLevel)){
                    mMLSDKLevel = Long.parseLong(mLevel);
                }

            } catch(Throwable t) {
                if (mIsDebugMode) {
                    Log.e(TAG, "getMLSDKLevel: Exception:"+t.toString());
                }
            }
        }
        return mMLSDKLevel;
    }

    private static String mMLSDKtUserCreateTime = "";
    /**
     * Reads only when the key exists, so the cached value stays "" and is retried until the key is
     * present.
     */
    public static String getMLSDKUserCreateTime() {
        if(TextUtils.isEmpty(mMLSDKtUserCreateTime)) {
            try {
                if(UnityPlayerPrefs.contains(mActivity,"MLSDK_userCreateTime")){
                    mMLSDKtUserCreateTime = UnityPlayerPrefs.getString(mActivity,"MLSDK_userCreateTime");
                }

            } catch(Throwable t) {
                if (mIsDebugMode) {
                    Log.e(TAG, "getMLSDKUserCreateTime: Exception:"+t.toString());
                }
            }
        }
        return mMLSDKtUserCreateTime;
    }

    /**
     * Builds a five-part version from the first three parts of the packaged realversion and the
     * last two of the external one, for example "1.9.10.1.2" and "1.8.0.77.88" give
     * "1.9.10.77.88". Any missing or non-five-part input yields "".
     */
    public static String getClientGameVersion() {
        // NOTE: Not reuse save version.

        String streamVersion;
        String[] streamVerSplit;
        String realVersion;
        String[] realVerSplit;

        try {
            if(mStreamRealVersion == null || mStreamRealVersion.isEmpty()) {
                if (mIsDebugMode) {
                    Log.e(TAG, "getClientGameVersion: streamRealVersion is null or empty");
                }
                mClientGameVersion = "";
            } else {
                streamVersion = mStreamRealVersion;

                // The dot is escaped because split takes a regular expression, and an unescaped
                // "." would match every character.
                streamVerSplit = streamVersion.split("\\.");
                if(streamVerSplit == null || streamVerSplit.length != 5) {
                    if (mIsDebugMode) {
                        Log.e(TAG, "getClientGameVersion: streamRealVersionNumbers is null or empty");
                    }
                    mClientGameVersion = "";
                } else {
                    // getExternalRealVersion falls back to the packaged version, so with no
                    // external file the result equals the packaged realversion.
                    realVersion = getExternalRealVersion(null);
                    if(realVersion == null || realVersion.isEmpty()) {
                        if (mIsDebugMode) {
                            Log.e(TAG, "getClientGameVersion: externalRealVersion is null or empty");
                        }
                        mClientGameVersion = "";
                    } else {
                        realVerSplit = realVersion.split("\\.");
                        if(realVerSplit == null || realVerSplit.length != 5) {
                            if (mIsDebugMode) {
                                Log.e(TAG, "getClientGameVersion: externalRealVersionNumbers is null or empty");
                            }
                            mClientGameVersion = "";
                        } else {
                            mClientGameVersion = (streamVerSplit[0] + "." + streamVerSplit[1] + "." + streamVerSplit[2] + "." + realVerSplit[3] + "." + realVerSplit[4]);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "getClientGameVersion, Throwable: " + t.toString());
        }

        if (mClientGameVersion == null) {
            mClientGameVersion = "";
        }

        if (mIsDebugMode) {
            Log.d(TAG, "getClientGameVersion: " + mClientGameVersion);
        }

        return mClientGameVersion;
    }

    private static boolean mChannelTaptest = false;

    /**
     * Uses substring matching, so any channel containing one of the three markers counts. An
     * exception during the check is swallowed and reported as false.
     */
    public static boolean isCNAvailable() {

        boolean isCN = false;

        try {
            if (mIsDebugMode) {
                Log.d(TAG, "isCNAvailable getChannel: " + AppInfo.getChannel());
            }
            if (AppInfo.getChannel().contains("and_dfjz") || AppInfo.getChannel().contains("and_cnqd01") || AppInfo.getChannel().contains("and_cnqd02")) {

                if (mIsDebugMode) {
                    Log.d(TAG, "isCNAvailable CN ");
                }

                isCN = true;
            }
        } catch (Exception e) {

        }
        return isCN;
    }

    /**
     * Each id is loaded only while it is non-positive and sits in its own try block, so a bad zone
     * id does not stop the account id from loading. A parse failure leaves the affected id at 0.
     */
    public static void InitCSharpAccountInfo(final Activity act) {
        final String KEY__SDK_OVERRIDE_ZONEID = "__SDKOverrideZoneId__";
        final String KEY__SDK_OVERRIDE_ACCOUNTID = "__SDKOverrideAccountId__";

        try {
            if (mCSharpZoneId <= 0) {
                String zoneIdStr = Utile.GetSharedPreferences(act, KEY__SDK_OVERRIDE_ZONEID, "");
                if (zoneIdStr != null && !zoneIdStr.isEmpty()) {
                    mCSharpZoneId = Long.parseLong(zoneIdStr);
                }
            }
        } catch(Throwable t) {
            if (mIsDebugMode) {
                Log.e(TAG, "InitCSharpAccountInfo, " + KEY__SDK_OVERRIDE_ZONEID + ", Throwable: " + t.toString());
            }
        }

        try {
            if(mCSharpAccountId <= 0) {
                String accountIdStr = Utile.GetSharedPreferences(act, KEY__SDK_OVERRIDE_ACCOUNTID, "");
                if(accountIdStr != null && !accountIdStr.isEmpty()) {
                    mCSharpAccountId = Long.parseLong(accountIdStr);
                }
            }
        } catch (Throwable t) {
            if (mIsDebugMode) {
                Log.e(TAG, "InitCSharpAccountInfo, " + KEY__SDK_OVERRIDE_ACCOUNTID + ", Throwable: " + t.toString());
            }
        }
    }

    /**
     * Both ids are overwritten unconditionally, with 0 as the default when no value is stored.
     * Separate try blocks keep one failure from skipping the other.
     */
    public static void InitNativeAccountInfo(final Activity act) {
        try {
            final String KEY__NATIVE_LOGIN_ZONEID = "native_login_zone_id";
            mNativeZoneId = UnityPlayerPrefs.getLong(act, KEY__NATIVE_LOGIN_ZONEID, 0L);

        } catch (Throwable t) {
            if (mIsDebugMode) {
                Log.e(TAG, "InitNativeAccountInfo, native_login_zone_id, Throwable: " + t.toString());
            }
        }

        try {
            final String KEY__NATIVE_LOGIN_ACCOUNTID = "native_login_account_id";
            mNativeAccountId = UnityPlayerPrefs.getLong(act, KEY__NATIVE_LOGIN_ACCOUNTID, 0L);

        } catch (Throwable t) {
            if (mIsDebugMode) {
                Log.e(TAG, "InitNativeAccountInfo, native_login_account_id, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Must run before InitActivity and most getters. The context is stored first because the
     * preference helper and later lazy loads depend on it. Each stage has its own try block, so a
     * failing stage leaves its fields at their defaults while the later stages still run.
     */
    public static void Init(final Context ctx, final boolean isGameProcess) {
        try {
            mContext = ctx;
            DeviceEnvironment.setContext(ctx);
            AppInfo.getSharedPrefs(mContext);

            ///// NOTE: Read version code and name
            try {
                // A missing package lookup only logs, leaving the version code at 0 and the name
                // at "".
                final PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                mAPKVersionCode = info.versionCode;
                mAPKVersionName = info.versionName;
            } catch(Throwable t) {
                Log.e(TAG, "Init, isGameProcess: " + isGameProcess + ", APKVersion, Throwable: " + t.toString());
            }

            ///// NOTE: Read versionCode info in version file
            InputStream is = null;
            final String tagRoot = "root";
            final String attNameVersion = "version";
            final String attNameLogIP = "logip";
            final String attNameLogPort = "logport";
            final String attNameLoginIP = "loginip";
            final String attNameLoginPort = "loginport";
            final String attNameReportIP = "reportip";
            final String attNameReportPort = "reportport";
            final String attRepotIpUS = "reportip_us";
            final String attRepotPortUS = "reportport_us";
            final String attLoginIpUS = "loginip_us";
            final String attLoginPortUS = "loginport_us";

            final String attReportIpGlobal = "reportip_global";
            final String attReportPortGlobal = "reportport_global";
            final String attLoginIpGlobal = "loginip_global";
            final String attLoginPortGlobal = "loginport_global";

            final String attNameChannel = "channel";
            final String attNameAdjust = "adjust";
            final String attNameReportIPAgent = "reportip_agent";
            final String attNameGetVersionUrl = "get_version_url";

            final String attNamePkgEnv = "pkg_env";

            // One parser is reused for both XML files; setInput resets it for the second document.
            XmlPullParser parser = Xml.newPullParser();
            try {
                is = ctx.getAssets().open(mVersionFileRelativePath);

                parser.setInput(is, "UTF-8");
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            // For every tag
                            if (parser.getName().equals(tagRoot)) {
                                // All fields are taken from the root element only; other tags are
                                // passed over by the switch.
                                mStreamVersion = parser.getAttributeValue(null, attNameVersion);
                                if(mStreamVersion == null) {
                                    mStreamVersion = "";
                                }
                                // Dots are removed to form the client version, so "1.8.50" becomes
                                // "1850".
                                mStreamClientVersion = mStreamVersion.replace(".", ""); //生成client version

                                mLogIP = parser.getAttributeValue(null, attNameLogIP);
                                if(mLogIP == null) {
                                    mLogIP = "";
                                }

                                try {
                                    final String strLogPort = parser.getAttributeValue(null, attNameLogPort);
                                    mLogPort = Integer.parseInt(strLogPort);
                                } catch(final NumberFormatException e) {
                                    mLogPort = 0;
                                }

                                mLoginIP = parser.getAttributeValue(null, attNameLoginIP);
                                if(mLoginIP == null) {
                                    mLoginIP = "";
                                }

                                try {
                                    final String strLoginPort = parser.getAttributeValue(null, attNameLoginPort);
                                    mLoginPort = Integer.parseInt(strLoginPort);
                                } catch(final NumberFormatException e) {
                                    mLoginPort = 0;
                                }

                                mReportIP = parser.getAttributeValue(null, attNameReportIP);
                                if(mReportIP == null) {
                                    mReportIP = "";
                                }

                                try {
                                    final String strReportPort = parser.getAttributeValue(null, attNameReportPort);
                                    mReportPort = Integer.parseInt(strReportPort);
                                } catch(final NumberFormatException e) {
                                    mReportPort = 0;
                                }

                                mChannel = parser.getAttributeValue(null, attNameChannel);
                                if(mChannel == null) {
                                    mChannel = "nil";
                                }
                                // The same channel comparison also sets sChannelTaptest later in
                                // Init, and isChannelTaptest returns that field.
                                mChannelTaptest = "and_taptap_test".equals(mChannel);

                                mAdjust = parser.getAttributeValue(null, attNameAdjust);
                                if(mAdjust == null) {
                                    mAdjust = "";
                                }
                                // Debug mode is decided here, so debug-gated logging earlier in
                                // Init depends on any value set before this call.
                                mIsDebugMode = "sand".equals(mAdjust);

                                mReportIPAgent = parser.getAttributeValue(null, attNameReportIPAgent);
                                if(mReportIPAgent == null) {
                                    mReportIPAgent = "";
                                }

                                mGetVersionUrl = parser.getAttributeValue(null, attNameGetVersionUrl);
                                if(mGetVersionUrl == null) {
                                    mGetVersionUrl = "";
                                }

                                // A regional value is replaced only when the attribute is
                                // non-empty. A malformed port is logged and keeps its previous
                                // value instead of being zeroed.
                                String strTempLoginIpUS = parser.getAttributeValue(null, attLoginIpUS);
                                if(!TextUtils.isEmpty(strTempLoginIpUS)){
                                    mLoginIPUS = strTempLoginIpUS;
                                }

                                String strTempLoginPortUS = parser.getAttributeValue(null, attLoginPortUS);
                                if(!TextUtils.isEmpty(strTempLoginPortUS)){
                                    try {
                                        mLoginPortUS = Integer.parseInt(strTempLoginPortUS);
                                    }
                                    catch (Throwable t){
                                        Log.e(TAG, "Init, parser loginport_us error");
                                    }
                                }

                                String strTempReportIpUS = parser.getAttributeValue(null, attRepotIpUS);
                                if(!TextUtils.isEmpty(strTempReportIpUS)) {
                                    mReportIPUS = strTempReportIpUS;
                                }

                                String strTempReportPortUS = parser.getAttributeValue(null, attRepotPortUS);
                                if(!TextUtils.isEmpty(strTempReportPortUS)){
                                    try {
                                        mReportPortUS = Integer.parseInt(strTempReportPortUS);
                                    }
                                    catch (Throwable t){
                                        Log.e(TAG, "Init, parser reportport_us error");
                                    }
                                }

                                String strTempLoginIpGlobal = parser.getAttributeValue(null, attLoginIpGlobal);
                                if(!TextUtils.isEmpty(strTempLoginIpGlobal)){
                                    mLoginIPGlobal = strTempLoginIpGlobal;
                                }

                                String strTempLoginPortGlobal = parser.getAttributeValue(null, attLoginPortGlobal);
                                if(!TextUtils.isEmpty(strTempLoginPortGlobal)){
                                    try {
                                        mLoginPortGlobal = Integer.parseInt(strTempLoginPortGlobal);
                                    }
                                    catch (Throwable t){
                                        Log.e(TAG, "Init, parser loginport_global error");
                                    }
                                }

                                String strTempReportIpGlobal = parser.getAttributeValue(null, attReportIpGlobal);
                                if(!TextUtils.isEmpty(strTempReportIpGlobal)) {
                                    mReportIPGlobal = strTempReportIpGlobal;
                                }

                                String strTempReportPortGlobal = parser.getAttributeValue(null, attReportPortGlobal);
                                if(!TextUtils.isEmpty(strTempReportPortGlobal)){
                                    try {
                                        mReportPortGlobal = Integer.parseInt(strTempReportPortGlobal);
                                    }
                                    catch (Throwable t){
                                        Log.e(TAG, "Init, parser reportport_global error");
                                    }
                                }

                                mPkgEnv = parser.getAttributeValue(null, attNamePkgEnv);
                                if(mPkgEnv == null) {
                                    mPkgEnv = "";
                                }

                            }
                            break;
                    }

                    event = parser.next();
                }

                // This close runs only after a full parse; a parse exception goes straight to the
                // catch below.
                is.close();
            } catch (final Exception e) {
                Log.e(TAG, "Init, isGameProcess: " + isGameProcess + ", version, Throwable: " + e.toString());
            }

            ///// NOTE: Read realversion xml file
            try {
                is = ctx.getResources().getAssets().open(mRealVersionFileRelativePath);
                // Reads the realversion file from the APK assets. Missing attributes come back as
                // null and are normalised after the loop.
                parser.setInput(is, "UTF-8");
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equals(tagRoot)) {
                                mStreamRealVersion = parser.getAttributeValue(null, "realversion");
                                mEngineVersion = parser.getAttributeValue(null, "engineVer");
                                mEngineInnerVersion = parser.getAttributeValue(null, "engineInnerVer");
                                mEngineBuildVersion = parser.getAttributeValue(null, "engineBuildVer");
                                mSaRev = parser.getAttributeValue(null, "saRev");
                            }
                            break;
                    }
                    event = parser.next();
                }
                is.close();
            }
            catch(final Throwable t) {
                Log.e(TAG, "Init, isGameProcess: " + isGameProcess + ", realversion, Throwable: " + t.toString());
            }
            // Normalising every field here lets the getters return "" rather than null even when
            // the asset is missing or unreadable.
            if(mStreamRealVersion == null) {
                mStreamRealVersion = "";
            }
            if(mEngineVersion == null) {
                mEngineVersion = "";
            }
            if(mEngineInnerVersion == null) {
                mEngineInnerVersion = "";
            }
            if(mEngineBuildVersion == null) {
                mEngineBuildVersion = "";
            }
            if(mSaRev == null) {
                mSaRev = "";
            }

            // NOTE: 判断是否是SO分包
            try {
                is = ctx.getResources().getAssets().open("bin/Data/Managed/Metadata/global-first-metadata.dat");
                // Opening the asset is used purely as an existence test. A missing asset throws
                // and is ignored, leaving the flag false.
                if(is != null) {
                    mIsSOSplit = true;
                    is.close();
                }
            }
            catch(final Throwable t) {
            }

            // NOTE: OSVersion
            try {
                mOSVersion = Build.VERSION.RELEASE;
            } catch(final Throwable t) {
                Log.e(TAG, "Init, isGameProcess: " + isGameProcess + ", OSVersion, Throwable: " + t.toString());
            }

            // Recorded after the asset reads, so the begin time excludes the XML parsing above.
            setAppBeginTime(SystemClock.elapsedRealtime());

            try {
                // A new random id on each Init, so every call starts a new scene session.
                mSceneSessionId = UUID.randomUUID().toString();
            } catch(final Throwable t) {
                Log.e(TAG, "Init, isGameProcess: " + isGameProcess + ", SceneSessionId, Throwable: " + t.toString());
            }

            // The two channel flags are exclusive, and a channel matching neither leaves both
            // false.
            if("and_usa_lite".equals(mChannel)) {
                sChannelLite = true;
            }
            else if("and_taptap_test".equals(mChannel)) {
                sChannelTaptest = true;
            }

            if(mIsDebugMode) {
                StringBuilder logInfo = new StringBuilder();
                logInfo.append("Init, isGameProcess: " + isGameProcess + ", sandbox: " + mIsDebugMode+ ", channel: " + mChannel + ", isSOSplit: " + mIsSOSplit + ", pkgEnv: " + mPkgEnv);
                logInfo.append("\n, APKVersionCode: " + mAPKVersionCode + ", streamVersion: " + mStreamVersion + ", streamClientVersion: " + mStreamClientVersion + ", streamRealVersion: " + mStreamRealVersion + ", engineVersion: " + mEngineVersion + "(" + mEngineInnerVersion + "), engineBuildVersion: " + mEngineBuildVersion + ", saRev: " + mSaRev);
                logInfo.append("\n, OSVersion: " + mOSVersion);
                logInfo.append("\n, AppBeginTime: " + AppInfo.getAppBeginTime() + ", SceneProcessId: " + AppInfo.getSceneProcessId() + ", SceneSessionId: " + AppInfo.getSceneSessionId());
                final String sLogInfo = logInfo.toString();
                if(!isGameProcess) {
                    Log.v(TAG, sLogInfo);
                }
                else {
                    Log.d(TAG, sLogInfo);
                }
            }
        } catch(final Throwable t) {
            Log.e(TAG, "Init, isGameProcess: " + isGameProcess + ", Throwable: " + t.toString());
        }
    }

    /**
     * A null or empty argument is rejected and the previous or lazily resolved path is kept.
     */
    public static void SetAssetsFolderRelativePath(final String relativePath) {
        if(relativePath == null || relativePath.isEmpty()) {
            Log.e(TAG, "SetAssetsFolderRelativePath, relative path is null or empty");
            return;
        }

        mAssetsFolderRelativePath = relativePath;

        Log.d(TAG, "SetAssetsFolderRelativePath: " + mAssetsFolderRelativePath);
    }
    /**
     * Resolution order is an explicitly set path, then DeviceEnvironment, then a fixed default.
     * The chosen value is cached, so later DeviceEnvironment changes are not picked up.
     */
    public static String GetAssetsFolderRelativePath() {
        if(mAssetsFolderRelativePath == null || mAssetsFolderRelativePath.isEmpty()) {
            mAssetsFolderRelativePath = DeviceEnvironment.GetAssetsDataRelativePath();

            if(mAssetsFolderRelativePath == null || mAssetsFolderRelativePath.isEmpty()) {
                Log.e(TAG, "GetAssetsFolderRelativePath, assets folder relative path is null or empty, setting default value");

                final String s_default = "/dragon2017/assets/";
                mAssetsFolderRelativePath = s_default;
            }
        }

        return mAssetsFolderRelativePath;
    }

    /**
     * Only affects reads made after this call, so it must precede Init to change the version file
     * Init parses.
     */
    public static void SetVersionFileRelativePath(final String relativeFilePath) {
        if(relativeFilePath == null || relativeFilePath.isEmpty()) {
            Log.e(TAG, "SetVersionFileRelativePath, relative file path is null or empty");
            return;
        }

        mVersionFileRelativePath = relativeFilePath;

        Log.d(TAG, "SetVersionFileRelativePath: " + mVersionFileRelativePath);
    }

    /**
     * Also changes the path getExternalRealVersion appends to the external directory.
     */
    public static void SetRealVersionFileRelativePath(final String relativeFilePath) {
        if(relativeFilePath == null || relativeFilePath.isEmpty()) {
            Log.e(TAG, "SetRealVersionFileRelativePath, relative file path is null or empty");
            return;
        }

        mRealVersionFileRelativePath = relativeFilePath;

        Log.d(TAG, "SetRealVersionFileRelativePath: " + mRealVersionFileRelativePath);
    }

    /**
     * Should run after Init, whose channel, version and debug fields it logs and whose prefs
     * context it shares. The force-debug check runs first so that the debug-gated logs later in
     * this method use the final mode.
     */
    public static void InitActivity(final Activity act, final boolean isGameProcess) {
        final String KEY__LAUNCH_COUNT = "__LaunchCount";
        final String KEY__APK_UUID = "__LAST_APK_UUID_";
        final String KEY__INSTALL_LAUNCH_COUNT = "__InstallLaunchCount";
        final String KEY__APP_CLICKID = "__app_clickid";
        final String KEY__APP_UUID = "__app_uuid__";

        mActivity = act;

        ///// 检测强制开启Debug模式 ====
        try {
            // NOTE: Read Force Debug Mode
            if(!mIsDebugMode && new File(act.getExternalFilesDir("").getAbsolutePath() + GetAssetsFolderRelativePath() + "ForceDebug.dat").exists()) {
                // Reached only when ForceDebug.dat exists at the external files directory plus the
                // assets relative path. The path is joined without an added separator, so the
                // assets path needs a trailing slash.
                mIsDebugMode = true;
                Log.d(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", checkForceDebug: " + mIsDebugMode);
            }
        } catch(final Throwable t) {
            Log.e(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", checkForceDebug, Throwable: " + t.toString());
        }

        ///// UUID ======================
        try {
            SharedPreferences pref = AppInfo.getSharedPrefs(act);

            ////// NOTE: APK UUID =========================
            // NOTE: Last APK UUID, keyed by the literal process flag
            final String key__apk_uuid = KEY__APK_UUID + isGameProcess + "__";
            try {
                final String uselessValue = "";
                mLastAPKUUId = pref.getString(key__apk_uuid, uselessValue);
            } catch (final Throwable t) {
                Log.e(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", LastAPKUUId, Throwable: " + t.toString());
            }

            try {
                final ApplicationInfo appInfo = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);
                final Bundle bundle = appInfo.metaData;
                // The build id comes from the manifest meta-data key "unity.build-id". A missing
                // bundle throws and is caught, leaving mAPKUUId at "".
                final String apkUUID = bundle.getString("unity.build-id");
                if(apkUUID != null && apkUUID.length() > 0) {
                    mAPKUUId = apkUUID;

                    // The new id is saved only when it differs, and mLastAPKUUId keeps the old
                    // value here so that the install-count step below can see the change.
                    if (!apkUUID.contentEquals(mLastAPKUUId)) {
                        final SharedPreferences.Editor editor = pref.edit();
                        editor.putString(key__apk_uuid, mAPKUUId);
                        editor.commit();
                        Log.d(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", APKUUId: " + mAPKUUId + ", LastAPKUUId: " + mLastAPKUUId);
                    }
                }
                else {
                    Log.w(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", can not get APKUUId from unity.build-id");
                }
            } catch (final Throwable t) {
                Log.e(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", APKUUId, Throwable: " + t.toString());
            }

            ////// NOTE: GPS Ad Id
            try {
                final String uselessValue = "";
                mGPSAdId = pref.getString("__GPSAdId__", uselessValue);
            } catch (final Throwable t) {
                Log.e(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", GPSAdId, Throwable: " + t.toString());
            }

            ////// NOTE: Install launch count =====================
            try {
                final long uselessValue = 0;
                final String key__install_launch_count = (KEY__INSTALL_LAUNCH_COUNT + (isGameProcess ? "" : "_javaonly") + "__");
                mInstallLaunchCount = pref.getLong(key__install_launch_count, uselessValue);
                if (mIsDebugMode) {
                    Log.d(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", get InstallLaunchCount: " + mInstallLaunchCount);
                }

                boolean isReset = false;
                // A changed build id resets the count to 1, and an unchanged one adds 1 to the
                // stored count. For example, a fresh install with last "" and current "abc" gives
                // 1, and the next launch of the same build reads 1 and stores 2. When no build id
                // is found both sides are "", and the count just increments.
                if (!mAPKUUId.contentEquals(mLastAPKUUId)) {
                    isReset = true;
                    mLastAPKUUId = mAPKUUId;
                    mInstallLaunchCount = 1;
                } else {
                    ++mInstallLaunchCount;
                }
   
                final SharedPreferences.Editor editor = pref.edit();
                editor.putLong(key__install_launch_count, mInstallLaunchCount);
                if (!editor.commit()) {
                    editor.apply();
                }

                if (mIsDebugMode) {
                    if (isReset) {
                        Log.w(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", reset InstallLaunchCount: " + mInstallLaunchCount);
                    } else {
                        Log.d(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", set InstallLaunchCount: " + mInstallLaunchCount);
                    }
                }
            } catch (final Throwable t) {
                Log.e(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", InstallLaunchCount, Throwable: " + t.toString());
            }

            ////// NOTE: App Instance UUID =======================
            try {
                // An over-long or empty cached value triggers a new random UUID, which is written
                // back to the file cache. The value is then mirrored into player prefs whether it
                // was read or freshly generated.
                mAppUUID = AppInfo.readFileCache(act, KEY__APP_UUID);
                if (mAppUUID != null && mAppUUID.length() > 40) {
                    if (mIsDebugMode) {
                        Log.e(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", AppUUID exceeds the limit length: " + mAppUUID);
                    }
                    mAppUUID = "";
                }
                if (mAppUUID == null || mAppUUID.isEmpty()) {
                    mAppUUID = java.util.UUID.randomUUID().toString();
                    AppInfo.writeFileCache(act, KEY__APP_UUID, mAppUUID);
                    if (mIsDebugMode) {
                        Log.d(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", random AppUUID: " + mAppUUID);
                    }
                }
                else {
                    if (mIsDebugMode) {
                        Log.d(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", get AppUUID: " + mAppUUID);
                    }
                }

                UnityPlayerPrefs.setString(act, KEY__APP_UUID, mAppUUID);
            } catch (final Throwable t) {
                Log.e(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", AppUUID, Throwable: " + t.toString());
            }

            ////// NOTE: App Click Id =============================
            try {
                // A cached "41" becomes 42 and is written back. An unparsable value keeps the
                // current in-memory count before the increment, so the id still moves forward.
                final String key__appclickid = KEY__APP_CLICKID + (isGameProcess ? "" : "_javaonly") + "__";
                String clickId = AppInfo.readFileCache(act, key__appclickid);
                if (mIsDebugMode) {
                    Log.d(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", get AppClickId: " + clickId);
                }
                if (clickId != null && !clickId.isEmpty()) {
                    try {
                        mAppClickId = Long.parseLong(clickId);
                    } catch (final Throwable t) {
                        if (mIsDebugMode) {
                            Log.e(TAG, new StringBuilder().append("InitActivity, isGameProcess: ").append(isGameProcess).append(", AppClickId: ").append(clickId).append(", parseLong Throwable: ").append(t.toString()).toString());
                        }
                    }
                }
                ++mAppClickId;

                AppInfo.writeFileCache(act, key__appclickid, "" + mAppClickId);
                if (mIsDebugMode) {
                    Log.d(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", set AppClickId: " + mAppClickId);
                }

                UnityPlayerPrefs.setString(act, key__appclickid, "" + mAppClickId);
            } catch (final Throwable t) {
                Log.e(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", AppClickId, Throwable: " + t.toString());
            }

            ////// NOTE: Extracted UUID ===========================
            try {
                // Loads the extract UUID into the static cache during start-up, so later calls
                // normally need no storage read.
                getExtractUUId(act);
            } catch (final Throwable t) {
                Log.e(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", ExtractUUId, Throwable: " + t.toString());
            }

            ////// NOTE: Scene Process Id =========================
            try {
                // Formatted as pid-tid-threadId, e.g. "1234-1234-2". A Java-only process saves its
                // id, and a game process prefixes the saved one, giving "1234-1234-2&5678-5678-2".
                // That prefix exists only if the Java-only process initialised first.
                mSceneProcessId = "" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-" + Thread.currentThread().getId();

                if(!isGameProcess) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("__Main_ProcessId__", mSceneProcessId);
                    editor.commit();
                }
                else {
                    String main_processId = pref.getString("__Main_ProcessId__", "");
                    if(main_processId != null && !main_processId.isEmpty()) {
                        mSceneProcessId = main_processId + "&" + mSceneProcessId;
                    }
                }
            } catch (final Throwable t) {
                Log.e(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", SceneProcessId, Throwable: " + t.toString());
            }

            ////// NOTE: Game Scene Name =========================
            try {
                // getSimpleName returns "" for anonymous classes, which is why the local class
                // name fallback below exists.
                mSceneName = act.getClass().getSimpleName();
            } catch (final Throwable t) {
                Log.e(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", SceneName, Throwable: " + t.toString());
            }
            if(mSceneName == null || mSceneName.isEmpty()) {
                mSceneName = act.getLocalClassName();
            }

            ////// NOTE: Game Login Count =========================
            try {
                // NOTE: Number of logins
                final String uselessValue = "";
                // An empty or missing value leaves the count at 0, and a non-numeric value is
                // caught and logged.
                String strGameLoginCount = pref.getString("__Game_LoginCount__", uselessValue);
                if (strGameLoginCount != null && !strGameLoginCount.isEmpty()) {
                    mGameLoginCount = Integer.parseInt(strGameLoginCount);
                    mGameLoginCount += 1;// FIXME not saved back
                }
            } catch (final Throwable t) {
                Log.e(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", GameLoginCount, Throwable: " + t.toString());
            }

            ////// NOTE: Launch count ============================
            try {
                // The file cache is the source of the count; preferences get a copy. For example a
                // cached "9" becomes 10 and is written to both.
                final String key__launch_count = KEY__LAUNCH_COUNT + (isGameProcess ? "" : "_javaonly") + "__";
                final String strLaunchCount = AppInfo.readFileCache(act, key__launch_count);
                if (mIsDebugMode) {
                    Log.d(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", get LaunchCount: " + strLaunchCount);
                }
                if (strLaunchCount != null && !strLaunchCount.isEmpty()) {
                    try {
                        mLaunchCount = Long.parseLong(strLaunchCount);
                    } catch (final Throwable t) {
                        if (mIsDebugMode) {
                            Log.e(TAG, new StringBuilder().append("InitActivity, isGameProcess: ").append(isGameProcess).append(", LaunchCount: ").append(strLaunchCount).append(", parseLong Throwable: ").append(t.toString()).toString());
                        }
                    }
                }
                ++mLaunchCount;

                AppInfo.writeFileCache(act, key__launch_count, "" + mLaunchCount);
                if (mIsDebugMode) {
                    Log.d(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", set LaunchCount: " + mLaunchCount);
                }
                final SharedPreferences.Editor editor = pref.edit();
                editor.putLong(key__launch_count, mLaunchCount);
                if (!editor.commit()) {
                    editor.apply();
                }
            } catch (final Throwable t) {
                Log.e(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", LaunchCount, Throwable: " + t.toString());
            }

            ////// NOTE: Native and CSharp Account Info ===========
            InitCSharpAccountInfo(act);

            // Runs after the C# lookup so that the summary log below shows both sets of ids.
            InitNativeAccountInfo(act);

            if (mIsDebugMode) {
                StringBuilder logInfo = new StringBuilder();
                logInfo.append("InitActivity, isGameProcess: " + isGameProcess + ", sandbox: " + mIsDebugMode+ ", channel: " + mChannel + ", isSOSplit: " + mIsSOSplit + ", pkgEnv: " + mPkgEnv);
                logInfo.append("\n, APKVersionCode: " + mAPKVersionCode + ", streamVersion: " + mStreamVersion + ", streamClientVersion: " + mStreamClientVersion + ", streamRealVersion: " + mStreamRealVersion + ", engineVersion: " + mEngineVersion + "(" + mEngineInnerVersion + "), engineBuildVersion: " + mEngineBuildVersion + ", saRev: " + mSaRev);
                logInfo.append("\n, OSVersion: " + mOSVersion + ", GPSAdId: " + mGPSAdId);
                logInfo.append("\n, APKUUId: " + mAPKUUId + ", LastAPKUUId: " + mLastAPKUUId);
                logInfo.append("\n, AppUUID: " + mAppUUID + ", ExtractUUId: " + mExtractUUId);
                logInfo.append("\n, AppBeginTime: " + AppInfo.getAppBeginTime() + ", SceneProcessId: " + AppInfo.getSceneProcessId() + ", SceneSessionId: " + AppInfo.getSceneSessionId() + ", SceneName: " + AppInfo.getSceneName());
                logInfo.append("\n, AppClickId: " + mAppClickId + ", LaunchCount: " + mLaunchCount + ", GameLoginCount: " + mGameLoginCount + ", InstallLaunchCount: " + mInstallLaunchCount);
                logInfo.append("\n, NativeZoneId: " + mNativeZoneId + ", NativeAccountId: " + mNativeAccountId);
                logInfo.append("\n, CSharpZoneId: " + mCSharpZoneId + ", CSharpAccountId: " + mCSharpAccountId);
                final String sLogInfo = logInfo.toString();
                if(!isGameProcess) {
                    Log.v(TAG, sLogInfo);
                }
                else {
                    Log.d(TAG, sLogInfo);
                }
            }
        } catch(final Throwable t) {
            Log.e(TAG, "InitActivity, isGameProcess: " + isGameProcess + ", Throwable: " + t.toString());
        }
    }

    /**
     * Prefers the application context, so every caller shares one "__SharedPreference__" file
     * whichever activity it passes. A null context throws inside the try and falls back to Utile's
     * application context.
     */
    public static SharedPreferences getSharedPrefs(final Context context) {
        final String KEY__SHARED_PREFERENCE = "__SharedPreference__";

        SharedPreferences pref;
        try {
            Context newContext = context.getApplicationContext();
            if(newContext == null) {
                newContext = context;
            }

            pref = newContext.getSharedPreferences(KEY__SHARED_PREFERENCE, Context.MODE_PRIVATE);
        } catch (final Throwable t) {
            Log.e(TAG, "getSharedPrefs, Throwable: " + t.toString());
            pref = Utile.getApplicationContext().getSharedPreferences(KEY__SHARED_PREFERENCE, Context.MODE_PRIVATE);
        }
        return pref;
    }

    /**
     * Compares the fingerprint cached by setOverrideInstall with the current one from
     * getOverrideInstallUUID. Any exception is logged and reported as no override.
     */
    public static boolean checkOverrideInstall(final Activity act, final boolean isGameProcess) {
        boolean isOverrideInstall = false;

        final String KEY__CACHED_UUID = "__CheckOverrideInstall_Cached_UUID__";
        String cachedUUId;
        String newUUId;

        try {
            cachedUUId = AppInfo.readFileCache(act, KEY__CACHED_UUID);
            // A cached value over 256 characters is treated as corrupt and counted as never
            // recorded.
            if(cachedUUId != null && cachedUUId.length() > 256) {
                if(mIsDebugMode) {
                    Log.e(TAG, "checkOverrideInstall, isGameProcess: " + isGameProcess + ", cached UUID exceeds the length limit: " + cachedUUId);
                }
                cachedUUId = "";
            }

            // With no usable cached fingerprint the result is always true, so the first check
            // after install reports an override.
            if (cachedUUId == null || cachedUUId.isEmpty()) {
                //NOTE 从来没记录过UUID，一律认为被OverrideInstall了
                isOverrideInstall = true;
                Log.w(TAG, "checkOverrideInstall, isGameProcess: " + isGameProcess + ", cached UUId is null or empty");
                return isOverrideInstall;
            }

            newUUId = getOverrideInstallUUID(isGameProcess);

            //先判断之前的UUId是否和现在的UUId一致
            if (!cachedUUId.contentEquals(newUUId)) {
                //都不一致说明 OverrideInstall了
                isOverrideInstall = true;
                Log.w(TAG, "checkOverrideInstall, isGameProcess: " + isGameProcess + ", cached UUId: " + cachedUUId + ", now UUId: " + newUUId);
            }
        } catch (Throwable t) {
            Log.e(TAG, "isGameProcess: " + isGameProcess + ", checkOverrideInstall, Throwable: " + t.toString());
        }

        return isOverrideInstall;
    }

    /**
     * Joins build id, APK version, channel, realversion, engine version and split flag with
     * underscores, e.g. "abc_105(1.0.5)_nil_1.8.50.1.2_2021.3-5_0". The fields come from Init and
     * InitActivity, so called earlier it has empty parts.
     */
    public static String getOverrideInstallUUID(final boolean isGameProcess) {
        String strUuid = "";

        try {
            strUuid = getAPKUUId() + "_" + getAPKVersion() + "_" + getChannel() + "_" + getRealVersion() + "_" + getEngineFullVersion() + "_" + (isSOSplit() ? 1 : 0);
        } catch(Throwable t) {
            Log.e(TAG, "isGameProcess: " + isGameProcess + ", getOverrideInstallUUID, Throwable: " + t.toString());
        }

        return strUuid;
    }

    /**
     * A null or empty uuid stores the current fingerprint, which is the value checkOverrideInstall
     * compares against next time.
     */
    public static void setOverrideInstall(final Activity act, String uuid, final boolean isGameProcess) {
        final String KEY__CACHED_UUID = "__CheckOverrideInstall_Cached_UUID__";

        if (uuid == null || uuid.isEmpty()) {
            uuid = getOverrideInstallUUID(isGameProcess);
        }

        try {
            AppInfo.writeFileCache(act, KEY__CACHED_UUID, uuid);

            if(mIsDebugMode) {
                Log.d(TAG, "setOverrideInstall, isGameProcess: " + isGameProcess + ", uuid: " + uuid);
            }
        }
        catch(Throwable t) {
            Log.e(TAG, "isGameProcess: " + isGameProcess + ", setOverrideInstall, Throwable: " + t.toString());
        }
    }

    public static boolean isChannelLite() {
        return sChannelLite;
    }

    public static boolean isChannelTaptest() {
        return sChannelTaptest;
    }

    /**
     * Reaches the current Application through reflection on the platform's ActivityThread class.
     * Any failure, including a blocked lookup, is logged and returns null.
     */
    @SuppressLint("PrivateApi")
    public static Application getApplication() {
        Application application = null;

        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null, (Object[]) null);
            Method method = activityThreadClass.getMethod("getApplication");
            application = (Application) method.invoke(activityThread, (Object[]) null);

        } catch (final Throwable t) {
            Log.e(TAG, "getApplication, Throwable: " + t.toString());
        }

        return application;
    }

    /**
     * A null application makes the call below throw, which is caught and returned as null.
     */
    public static Context getApplicationContext() {
        Context context;

        try {
            Application application = getApplication();
            context = application.getApplicationContext();
        } catch (final Throwable t) {
            Log.e(TAG, "getApplicationContext, Throwable: " + t.toString());
            context = null;
        }

        return context;
    }

    /**
     * The key is used as a file name in the app's private files directory. A missing file or empty
     * key yields "". The buffer is sized from available() and decoded with the platform default
     * charset.
     */
    public static String readFileCache(final Context context, final String key) {
        if (key == null || key.isEmpty()) {
            if (mIsDebugMode) {
                Utile.LogError(TAG, "readFileCache, key is null or empty");
            }
            return "";
        }

        String strValue = "";

        Context newContext = context;
        if (newContext == null) {
            if (mIsDebugMode) {
                Utile.LogError(TAG, "readFileCache, context is null");
            }
            newContext = Utile.getApplicationContext();
        }

        InputStream is = null;
        try {
            is = newContext.getApplicationContext().openFileInput(key);
            int count = is.available();
            if (count > 0) {
                byte[] bytes = new byte[count];
                int off = 0, n;
                while (off < count && (n = is.read(bytes, off, count - off)) > 0) off += n;
                strValue = new String(bytes, 0, off);
            }
        } catch (final Throwable t) {
            if (mIsDebugMode) {
                Utile.LogWarn(TAG, "readFileCache, key: " + key + ", Throwable: " + t.toString());
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (final Throwable t) {
                }
            }
        }

        return strValue;
    }
    /**
     * MODE_PRIVATE replaces any existing file content rather than appending, and a null value
     * writes an empty file. The result is false for an empty key or any write failure.
     */
    public static boolean writeFileCache(final Context context, final String key, String value) {
        if (key == null || key.isEmpty()) {
            if (mIsDebugMode) {
                Utile.LogError(TAG, "writeFileCache, key is null or empty");
            }
            return false;
        }

        boolean isSuccess = true;

        if (value == null) {
            value = "";
        }

        Context newContext = context;
        if (newContext == null) {
            if (mIsDebugMode) {
                Utile.LogError(TAG, "writeFileCache, context is null");
            }
            newContext = Utile.getApplicationContext();
        }

        FileOutputStream os = null;
        try {
            os = newContext.getApplicationContext().openFileOutput(key, Context.MODE_PRIVATE);
            os.write(value.getBytes());
            os.flush();
        } catch (final Throwable t) {
            isSuccess = false;
            if (mIsDebugMode) {
                Utile.LogWarn(TAG, "writeFileCache, key: " + key + ", Throwable: " + t.toString());
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                    os = null;
                } catch (final Throwable t) {
                }
            }
        }

        return isSuccess;
    }
}
