/*
 * Java front end for a native log-reporting library. Each call that reaches native code first
 * checks that the library is loaded, validates its arguments, packs them into a JSON string, and
 * passes that string with an appId to a matching JNI method. Loading is tried in the static
 * initializer through the class loader's library lookup, and again on demand through setSOLoaded,
 * which tries an app-private directory before the system search path. Both paths set the shared
 * mIsSOLoaded flag that guards every native call. mLoggable, set by setLogcatEnabled, controls
 * verbose Java-side logging, and native failures are caught and logged rather than thrown.
 */
package com.privotix.unityplugin.logreport;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class MLSDKLogReport
{
    /**
     * System.loadLibrary maps this name to the platform file name; setSOLoaded builds the same
     * "lib<name>.so" file name by hand.
     */
    public static final String LibName = "mlsdk_logreport";
    private static final String TAG = "MLSDKLogReport";

    /**
     * Set only after a load that did not throw; while it is false, every public native wrapper
     * logs a warning and returns early.
     */
    private static boolean mIsSOLoaded = false;
    /**
     * Changed only by setLogcatEnabled; it gates debug logging and some warnings across the class.
     */
    private static boolean mLoggable = false;

    static
    {
        try
        {
            // Asks the class loader, by reflection on its runtime class, whether it can locate the
            // library, and loads only when it gets a non-empty path, so a missing library leaves
            // the flag false without a load attempt. Any reflective failure is caught below and
            // also leaves the flag false.
            ClassLoader cl = MLSDKLogReport.class.getClassLoader();
            Method mthd = cl.getClass().getMethod("findLibrary", String.class);
            mthd.setAccessible(true);
            String libPath = (String) mthd.invoke(cl, LibName);

            if (libPath != null && !libPath.isEmpty())
            {
                System.loadLibrary(LibName);
                mIsSOLoaded = true;
            }
        }
        catch (Throwable e)
        {
            if (mLoggable)
            {
                Log.e(TAG, "static, load: " + LibName + ", Throwable: " + e.toString());
            }
        }

        if (mLoggable)
        {
            Log.d(TAG, "static, " + LibName + ", loaded: " + mIsSOLoaded);
        }
    }

    /**
     * Returns at once if the library is already loaded. Otherwise it tries an absolute load from
     * the directory getApplibDirectory builds, and on any Throwable falls back to the normal
     * library search; only if both fail does the flag stay false. showLog forces logging even when
     * mLoggable is off.
     */
    public static void setSOLoaded(Activity activity, boolean showLog)
    {
        if (mIsSOLoaded)
        {
            if (mLoggable || showLog)
            {
                Log.d(TAG, "setSOLoaded, " + LibName + ", already loaded: " + mIsSOLoaded);
            }
            return;
        }

        try
        {
            // For a directory D/ the absolute path is D/libmlsdk_logreport.so; getApplibDirectory
            // always returns a trailing '/', so the join needs no separator.
            System.load(getApplibDirectory(activity) + "lib" + LibName + ".so");
            mIsSOLoaded = true;
        }
        catch (Throwable e)
        {
            try
            {
                System.loadLibrary(LibName);
                mIsSOLoaded = true;
            }
            catch (Throwable ee)
            {
                if (mLoggable || showLog)
                {
                    Log.e(TAG, "setSOLoaded, load: " + LibName + ", Throwable: " + ee.toString());
                }
            }
        }

        if (mLoggable || showLog)
        {
            Log.d(TAG, "setSOLoaded, " + LibName + ", loaded: " + mIsSOLoaded);
        }
    }

    @Deprecated(since = "2.1.08")
    public static void setSOLoaded()
    {
        // Passes a null activity, so getApplibDirectory's getDir call throws and returns "/", and
        // the first attempt loads "/libmlsdk_logreport.so" before falling back to the library
        // search.
        setSOLoaded(null, mLoggable);
    }

    public static void setLogcatEnabled(boolean enabled, int appId)
    {
        // The Java flag is stored before the load check, so verbose Java logging follows it even
        // when the native side is absent.
        mLoggable = enabled;

        if (!mIsSOLoaded)
        {
            Log.w(TAG, "setLogcatEnabled, " + LibName + ", not loaded");
            return;
        }

        try
        {
            nativeSetLogcatEnabled(enabled, appId);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "setLogcatEnabled, Throwable: " + e.toString());
        }
    }

    /**
     * Forwards the flag straight to native code; unlike setLogcatEnabled, it leaves mLoggable
     * unchanged.
     */
    public static void setLogcatFileEnabled(boolean enabled, int appId)
    {
        if (!mIsSOLoaded)
        {
            Log.w(TAG, "setLogcatFileEnabled, " + LibName + ", not loaded");
            return;
        }

        try
        {
            nativeSetLogcatFileEnabled(enabled, appId);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "setLogcatFileEnabled, Throwable: " + e.toString());
        }
    }

    public static void setPersistentDir(int appId, String value)
    {
        if (!mIsSOLoaded)
        {
            Log.w(TAG, "setPersistentDir, " + LibName + ", not loaded");
            return;
        }

        // A null or empty directory is rejected with a warning and never reaches native code; this
        // value goes to native code as is, not wrapped in JSON.
        if (value == null || value.isEmpty())
        {
            Log.w(TAG, "setPersistentDir, value is null or empty");
            return;
        }

        if (mLoggable)
        {
            Log.d(TAG, "setPersistentDir, appId: " + appId + ", value: " + value);
        }

        try
        {
            nativeSetPersistentDir(appId, value);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "setPersistentDir, appId: " + appId + ", Throwable: " + e.toString());
        }
    }

    /**
     * A non-positive appId aborts the call, but a non-positive environment only logs a warning and
     * is still sent.
     */
    public static void setEnvironment(int appId, int environment,
            ArrayList<String> strFallbackDomainPortPairs,
            ArrayList<String> strFallbackIPPortPairs)
    {
        if (!mIsSOLoaded)
        {
            Log.w(TAG, "setEnvironment, " + LibName + ", not loaded");
            return;
        }

        if (appId <= 0)
        {
            Log.e(TAG, "setEnvironment, appId <= 0");
            return;
        }

        if (environment <= 0)
        {
            Log.w(TAG, "setEnvironment, appId: " + appId + ", environment <= 0");
        }

        // Both lists are filtered the same way: null, empty and colon-less entries are skipped, so
        // ["a.com:80", "", "b"] keeps only "a.com:80". If iteration throws, the entries collected
        // so far are still used.
        ArrayList<String> strServerFallbackDomainPortPairs = new ArrayList<String>();

        if (strFallbackDomainPortPairs != null)
        {
            try
            {
                for (int i = 0; i < strFallbackDomainPortPairs.size(); i++)
                {
                    String fallbackPair = strFallbackDomainPortPairs.get(i);
                    if (fallbackPair == null || fallbackPair.isEmpty())
                    {
                        Log.w(TAG, "setEnvironment, appId: " + appId + ", i: " + i + ", server fallback domain and port is null or empty");
                        continue;
                    }

                    if (!fallbackPair.contains(":"))
                    {
                        Log.w(TAG, "setEnvironment, appId: " + appId + ", i: " + i + ", server fallback domain and port: " + fallbackPair + ", format is invalid");
                        continue;
                    }

                    strServerFallbackDomainPortPairs.add(fallbackPair);
                }
            }
            catch (Throwable e)
            {
                if (mLoggable)
                {
                    Log.w(TAG, "setEnvironment, appId: " + appId + ", check server fallback domain and port, Throwable: " + e.toString());
                }
            }
        }

        ArrayList<String> strServerFallbackIPPortPairs = new ArrayList<String>();

        if (strFallbackIPPortPairs != null)
        {
            try
            {
                for (int i = 0; i < strFallbackIPPortPairs.size(); i++)
                {
                    String fallbackPair = strFallbackIPPortPairs.get(i);
                    if (fallbackPair == null || fallbackPair.isEmpty())
                    {
                        Log.w(TAG, "setEnvironment, appId: " + appId + ", i: " + i + ", server fallback IP and port is null or empty");
                        continue;
                    }

                    if (!fallbackPair.contains(":"))
                    {
                        Log.w(TAG, "setEnvironment, appId: " + appId + ", i: " + i + ", server fallback IP and port: " + fallbackPair + ", format is invalid");
                        continue;
                    }

                    strServerFallbackIPPortPairs.add(fallbackPair);
                }
            }
            catch (Throwable e)
            {
                if (mLoggable)
                {
                    Log.w(TAG, "setEnvironment, appId: " + appId + ", check server fallback IP and port, Throwable: " + e.toString());
                }
            }
        }

        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("environment", environment);
            // Each list is sent as one comma-joined string, so two kept entries give "a:1,b:2" and
            // an empty or null list gives "".
            jsonObj.put("strFallbackDomainPortPairs", String.join(",", strServerFallbackDomainPortPairs));
            jsonObj.put("strFallbackIPPortPairs", String.join(",", strServerFallbackIPPortPairs));

            String value = jsonObj.toString();

            if (mLoggable)
            {
                Log.d(TAG, "setEnvironment, appId: " + appId + ", value: " + value);
            }

            nativeSetEnvironment(appId, value);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "setEnvironment, appId: " + appId + ", Throwable: " + e.toString());
        }
    }

    /**
     * Rejects a missing library, a non-positive appId, or a null or empty map; otherwise the map
     * is turned into JSON by JSONObject's map constructor and forwarded.
     */
    public static void changeConfig(int appId, HashMap<String, Object> parameters)
    {
        if (!mIsSOLoaded)
        {
            Log.w(TAG, "changeConfig, " + LibName + ", not loaded");
            return;
        }

        if (appId <= 0)
        {
            Log.e(TAG, "changeConfig, appId <= 0");
            return;
        }

        if (parameters == null)
        {
            Log.w(TAG, "changeConfig, parameters is null");
            return;
        }

        if (parameters.isEmpty())
        {
            Log.w(TAG, "changeConfig, appId is empty");
            return;
        }

        try
        {
            String value = new JSONObject(parameters).toString();

            if (mLoggable)
            {
                Log.d(TAG, "changeConfig, appId: " + appId + ", value: " + value);
            }

            nativeChangeConfig(appId, value);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "changeConfig, appId: " + appId + ", Throwable: " + e.toString());
        }
    }

    /**
     * Returns false without calling native code when the library is missing, appId is not
     * positive, or token or deviceId is null or empty. Otherwise it returns nativeInit's result,
     * or false if building the JSON or the native call throws.
     */
    public static boolean init(int appId,
            String token,
            String deviceId,
            ArrayList<String> fallbackDomainPortPairs,
            ArrayList<String> fallbackIPPortPairs,
            boolean useDataFileCache)
    {
        if (!mIsSOLoaded)
        {
            Log.w(TAG, "init, " + LibName + ", not loaded");
            return false;
        }

        if (appId <= 0)
        {
            Log.e(TAG, "init, appId <= 0");
            return false;
        }

        if (token == null || token.isEmpty())
        {
            Log.e(TAG, "init, token is null or empty");
            return false;
        }

        if (deviceId == null || deviceId.isEmpty())
        {
            Log.w(TAG, "init, deviceId is null or empty");
            return false;
        }

        // Same filtering as in setEnvironment, but the JSON keys here are strDomainPortPairs and
        // strIPPortPairs.
        ArrayList<String> serverFallbackDomainPortPairs = new ArrayList<String>();

        if (fallbackDomainPortPairs != null)
        {
            try
            {
                for (int i = 0; i < fallbackDomainPortPairs.size(); i++)
                {
                    String fallbackPair = fallbackDomainPortPairs.get(i);
                    if (fallbackPair == null || fallbackPair.isEmpty())
                    {
                        Log.w(TAG, "init, appId: " + appId + ", i: " + i + ", server domain and port is null or empty");
                        continue;
                    }

                    if (!fallbackPair.contains(":"))
                    {
                        Log.w(TAG, "init, appId: " + appId + ", i: " + i + ", server domain and port: " + fallbackPair + ", format is invalid");
                        continue;
                    }

                    serverFallbackDomainPortPairs.add(fallbackPair);
                }
            }
            catch (Exception e)
            {
                if (mLoggable)
                {
                    Log.w(TAG, "init, appId: " + appId + ", check domain and port, Exception: " + e.toString());
                }
            }
        }

        ArrayList<String> serverFallbackIPPortPairs = new ArrayList<String>();

        if (fallbackIPPortPairs != null)
        {
            try
            {
                for (int i = 0; i < fallbackIPPortPairs.size(); i++)
                {
                    String fallbackPair = fallbackIPPortPairs.get(i);
                    if (fallbackPair == null || fallbackPair.isEmpty())
                    {
                        Log.w(TAG, "init, appId: " + appId + ", i: " + i + ", server IP and port is null or empty");
                        continue;
                    }

                    if (!fallbackPair.contains(":"))
                    {
                        Log.w(TAG, "init, appId: " + appId + ", i: " + i + ", server IP and port: " + fallbackPair + ", format is invalid");
                        continue;
                    }

                    serverFallbackIPPortPairs.add(fallbackPair);
                }
            }
            catch (Exception e)
            {
                if (mLoggable)
                {
                    Log.w(TAG, "init, appId: " + appId + ", check IP and port, Exception: " + e.toString());
                }
            }
        }

        boolean result = false;

        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("token", token);
            jsonObj.put("deviceId", deviceId);
            jsonObj.put("strDomainPortPairs", String.join(",", serverFallbackDomainPortPairs));
            jsonObj.put("strIPPortPairs", String.join(",", serverFallbackIPPortPairs));
            jsonObj.put("useDataFileCache", useDataFileCache);

            String value = jsonObj.toString();

            // The replacement targets JSONObject.quote(token), the token written as a quoted JSON
            // string literal, and swaps it for "***" in the logged copy only; the value sent keeps
            // the real token.
            if (mLoggable)
            {
                // the token is masked so it never reaches logcat
                Log.d(TAG, "init, appId: " + appId + ", value: " + value.replace(JSONObject.quote(token), "\"***\""));
            }

            result = nativeInit(appId, value);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "init, appId: " + appId + ", Throwable: " + e.toString());
        }

        return result;
    }

    /**
     * deviceId is optional here: null or empty leaves the key out instead of rejecting the call.
     */
    public static void setUserInfo(int appId, int zoneId, long accountId, int level, String deviceId)
    {
        if (!mIsSOLoaded)
        {
            Log.w(TAG, "setUserInfo, " + LibName + ", not loaded");
            return;
        }

        if (appId <= 0)
        {
            Log.e(TAG, "setUserInfo, appId <= 0");
            return;
        }

        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("zoneId", zoneId);
            // accountId is sent as a decimal string rather than a JSON number, so 12345678901
            // becomes "12345678901".
            jsonObj.put("accountId", String.valueOf(accountId));
            jsonObj.put("level", level);

            if (deviceId != null && !deviceId.isEmpty())
            {
                jsonObj.put("deviceId", deviceId);
            }

            String value = jsonObj.toString();

            if (mLoggable)
            {
                Log.d(TAG, "setUserInfo, appId: " + appId + ", value: " + value);
            }

            nativeSetUserInfo(appId, value);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "setUserInfo, appId: " + appId + ", Throwable: " + e.toString());
        }
    }

    /**
     * Returns false before any native call for a missing library, a non-positive appId, an empty
     * logName, or a null or empty list; otherwise it returns nativeSend's result, or false if
     * anything inside the try throws.
     */
    public static boolean send(int appId, String logName, ArrayList<String> logData, boolean useSingleFileCache)
    {
        if (!mIsSOLoaded)
        {
            Log.w(TAG, "send, " + LibName + ", not loaded");
            return false;
        }

        if (appId <= 0)
        {
            Log.e(TAG, "send, appId <= 0");
            return false;
        }

        if (logName == null || logName.isEmpty())
        {
            Log.w(TAG, "send, logName is null or empty");
            return false;
        }

        if (logData == null)
        {
            Log.w(TAG, "send, logData is null");
            return false;
        }

        if (logData.isEmpty())
        {
            Log.w(TAG, "send, logData is empty");
            return false;
        }

        boolean result = false;

        try
        {
            ArrayList<String> logDataList = new ArrayList<String>();

            for (int i = 0; i < logData.size(); i++)
            {
                String value = logData.get(i);
                // '|' is removed from each entry because it separates entries below; newlines
                // become '-' and CR and tab are dropped, so ["a|b", "x\ny"] is sent as "ab|x-y". A
                // null entry throws here and the method returns false.
                logDataList.add(value.replace("|", "").replace("\n", "-").replace("\r", "").replace("\t", ""));
            }

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("logName", logName);
            jsonObj.put("logData", String.join("|", logDataList));
            jsonObj.put("useSingleFileCache", useSingleFileCache);

            String value = jsonObj.toString();

            if (mLoggable)
            {
                Log.d(TAG, "send, appId: " + appId + ", value: " + value);
            }

            result = nativeSend(appId, value);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "send, appId: " + appId + ", logName: " + logName + ", Throwable: " + e.toString());
        }

        return result;
    }

    /**
     * Single-string form with the same checks and the same newline, CR and tab cleanup, but '|' is
     * kept as is.
     */
    public static boolean send(int appId, String logName, String logData, boolean useSingleFileCache)
    {
        if (!mIsSOLoaded)
        {
            Log.w(TAG, "send, " + LibName + ", not loaded");
            return false;
        }

        if (appId <= 0)
        {
            Log.e(TAG, "send, appId <= 0");
            return false;
        }

        if (logName == null || logName.isEmpty())
        {
            Log.w(TAG, "send, logName is null or empty");
            return false;
        }

        if (logData == null || logData.isEmpty())
        {
            Log.w(TAG, "send, logData is null or empty");
            return false;
        }

        boolean result = false;

        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("logName", logName);
            jsonObj.put("logData", logData.replace("\n", "-").replace("\r", "").replace("\t", ""));
            jsonObj.put("useSingleFileCache", useSingleFileCache);

            String value = jsonObj.toString();

            if (mLoggable)
            {
                Log.d(TAG, "send, appId: " + appId + ", value: " + value);
            }

            result = nativeSend(appId, value);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "send, appId: " + appId + ", logName: " + logName + ", Throwable: " + e.toString());
        }

        return result;
    }

    /**
     * Like resumeSocket, shutdown and shutdownAll, this forwards appId without the appId > 0 check
     * the other calls make.
     */
    public static void closeSocket(int appId)
    {
        if (!mIsSOLoaded)
        {
            Log.w(TAG, "closeSocket, " + LibName + ", not loaded");
            return;
        }

        if (mLoggable)
        {
            Log.d(TAG, "closeSocket, appId: " + appId);
        }

        try
        {
            nativeCloseSocket(appId);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "closeSocket, appId: " + appId + ", Throwable: " + e.toString());
        }
    }

    public static void resumeSocket(int appId)
    {
        if (!mIsSOLoaded)
        {
            Log.w(TAG, "resumeSocket, " + LibName + ", not loaded");
            return;
        }

        if (mLoggable)
        {
            Log.d(TAG, "resumeSocket, appId: " + appId);
        }

        try
        {
            nativeResumeSocket(appId);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "resumeSocket, appId: " + appId + ", Throwable: " + e.toString());
        }
    }

    public static void shutdown(int appId)
    {
        if (!mIsSOLoaded)
        {
            Log.w(TAG, "shutdown, " + LibName + ", not loaded");
            return;
        }

        if (mLoggable)
        {
            Log.d(TAG, "shutdown, appId: " + appId);
        }

        try
        {
            nativeShutdown(appId);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "shutdown, appId: " + appId + ", Throwable: " + e.toString());
        }
    }

    /**
     * Takes no appId and forwards a single call meant for all instances on the native side.
     */
    public static void shutdownAll()
    {
        if (!mIsSOLoaded)
        {
            Log.w(TAG, "shutdownAll, " + LibName + ", not loaded");
            return;
        }

        if (mLoggable)
        {
            Log.d(TAG, "shutdownAll");
        }

        try
        {
            nativeShutdownAll();
        }
        catch (Throwable e)
        {
            Log.e(TAG, "shutdownAll, Throwable: " + e.toString());
        }
    }

    /**
     * Private constructor: the class only has static members and is never instantiated.
     */
    private MLSDKLogReport()
    {
    }

    /**
     * Returns an app-private directory path ending in '/': getDir("libs") first, getDir("lib") if
     * the first cannot be created, and "/" when getDir throws, for example with a null activity. A
     * failed second mkdir is only logged, and its path is still returned.
     */
    private static String getApplibDirectory(Activity activity)
    {
        String retVal = "";

        try
        {
            File file;
            retVal = activity.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath();
            file = new File(retVal);

            if (!file.exists())
            {
                if (!file.mkdir())
                {
                    // try lib
                    retVal = activity.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath();
                    file = new File(retVal);

                    if (!file.exists())
                    {
                        if (!file.mkdir())
                        {
                            Log.e(TAG, "getApplibDirectory, can not get dir");
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "getApplibDirectory, Throwable: " + e.toString());
        }

        // Ensures the trailing separator that setSOLoaded relies on when it appends the file name.
        if (!retVal.endsWith("/"))
        {
            retVal += "/";
        }

        if (mLoggable)
        {
            Log.d(TAG, "getApplibDirectory: " + retVal);
        }

        return retVal;
    }

    /**
     * JNI entry points bound from the loaded library. Most String values carry the JSON built by
     * the matching public method; nativeSetPersistentDir gets the raw directory path.
     */
    private static native void nativeChangeConfig(int appId, String value);

    private static native void nativeCloseSocket(int appId);

    private static native boolean nativeInit(int appId, String value);

    private static native void nativeResumeSocket(int appId);

    private static native boolean nativeSend(int appId, String value);

    private static native void nativeSetEnvironment(int appId, String value);

    private static native void nativeSetLogcatEnabled(boolean enabled, int appId);

    private static native void nativeSetLogcatFileEnabled(boolean enabled, int appId);

    private static native void nativeSetPersistentDir(int appId, String value);

    private static native void nativeSetUserInfo(int appId, String value);

    private static native void nativeShutdown(int appId);

    private static native void nativeShutdownAll();
}
