/*
 * Joins the crash and ANR handlers into one initialization call and reads back the latest report
 * as trimmed text. Init copies mDebug into ExceptionHandlerManager and ANRHandler before
 * installing them, so SetDebug must run first for the flag to reach them. GetUncaughtException
 * prefers an uncaught-exception report and falls back to ANR information, and cuts either one with
 * cutLog. The user-identity methods only log, and the other hooks have empty bodies.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;

public class FabricManager {
    private static final String TAG = "FabricManager";
    private static boolean mDebug = false;
    /**
     * Set only after all four install steps succeed; a Throwable resets it, so a later Init call
     * repeats every step.
     */
    private static boolean mIsFabricInitialized = false;

    /**
     * Upper bound, in characters, on the text that cutLog returns.
     */
    private static int MAX_REPORT_LOG_LENGTH = 1500;

    public static void SetDebug(boolean debug){
        if(debug)
            Log.d(TAG, "SetDebug: "+debug);
        mDebug = debug;
    }

    public static void Init(Context context) {
        try {
            if (!mIsFabricInitialized) {
                if (mDebug)
                    Log.d(TAG, "Init, context: " + context + ", debug: " + mDebug);

                ExceptionHandlerManager.SetDebug(mDebug);
                ExceptionHandlerManager.Install(context);
                ANRHandler.getInstance().setDebug(mDebug);
                ANRHandler.getInstance().install(context);

                mIsFabricInitialized = true;
            }
        } catch (Throwable tr) {
            mIsFabricInitialized = false;
            if(Utile.isDebug()) Utile.LogError(TAG, "Init, Throwable: " + tr.toString());
        }
    }

    public static void SetUserIdentifier(String identifier){
        try {
            if (mDebug)
                Log.d(TAG, "SetUserIdentifier, identifier: " + identifier);
        }catch(Throwable throwable){
            if (mDebug)
                Log.e(TAG, "SetUserIdentifier, Throwable: " + throwable.toString());
        }
    }

    public static void SetUserName(String name){
        try {
            if (mDebug)
                Log.d(TAG, "SetUserName, name: " + name);
        }catch(Throwable throwable){
            if (mDebug)
                Log.e(TAG, "SetUserName, Throwable: " + throwable.toString());
        }
    }
    public static void SetUserEmail(String email){
        try {
            if (mDebug)
                Log.d(TAG, "SetUserEmail, email: " + email);
        }catch(Throwable throwable){
            if (mDebug)
                Log.e(TAG, "SetUserEmail, Throwable: " + throwable.toString());
        }
    }
    public static void OnLowMemory(Context context, String custom){}
    public static void SetLowMemoryReportEnabled(boolean enabled){}
    public static void CustomEvent(String eventName, HashMap hashMap){}

    public static String GetUncaughtException(boolean historyLog){
        String desc = ExceptionHandlerManager.GetUncaughtException(historyLog);
        // A null or empty exception report falls through to ANR info; if that is empty too, the
        // result is "".
        if(null!= desc && !desc.isEmpty()){
            return cutLog(desc, "stackTrace: ");
        } else {
            desc = ANRHandler.getInstance().getANRInfo(historyLog);
            if(null!= desc && !desc.isEmpty()){
                return cutLog(desc, "anrTrace: ");
            } else {
                return "";
            }
        }
    }

    /**
     * Returns the text that starts at key, at most MAX_REPORT_LOG_LENGTH characters long. Example:
     * a 2000-character message with key at index 100 gives substring(100, 1600), and with key
     * absent it starts at 0 and gives the first 1500 characters. A null or empty message or key
     * gives "".
     */
    private static String cutLog(String message, String key){
        if(!TextUtils.isEmpty(message) && !TextUtils.isEmpty(key)){
            int index = message.indexOf(key);
            if(index == -1){
                index = 0;
            }

            int maxLen = message.length();
            message = message.substring(index, Math.min(index+MAX_REPORT_LOG_LENGTH, maxLen));
            return message;
        }
        return "";
    }

    /**
     * Uses reflection to read a static boolean field named enable from a class found by name. A
     * missing class or field, or any other Throwable, leaves the result false.
     */
    public static boolean useGPM(){
        boolean ret = false;
        try{

            Class<?> gpmClass = Class.forName("com.weltara.sdk.gsdk.crash.GPM");

            Field field = gpmClass.getDeclaredField("enable");
            field.setAccessible(true);

            // Passing null as the target works only for a static field; an instance field would
            // throw here, and the result would stay false.
            boolean enable = field.getBoolean(null);
            ret = enable;

        }catch (Throwable tr){
            if(mDebug) Log.d(TAG, "useGPM, Exception: " + tr.toString());
        }

        if(mDebug) Log.d(TAG, "useGPM, ret:" + ret);
        return ret;
    }
}
