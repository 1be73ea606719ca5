/*
 * Static entry points that pass debug, install, uninstall, history-check and report queries to the
 * shared ExceptionHandler instance. They also register a callback that relays notifications to a
 * Unity game object through UnityBridge.sendMessage. The callback reads the game object and method
 * names from static fields when a notification fires, so the names set by the latest SetCallback
 * call are the ones used. Raise and GetStackInfo stand apart: one always throws, and the other
 * returns the current thread's stack as text.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.util.Log;

/**
 * Exception handler for Unity.
 */
public final class ExceptionHandlerManager {
    private static final String TAG = "ExceptionHandlerManager";
    private static boolean mDebug = false;
    /**
     * While either name is empty the callback sends nothing, because it checks both names before
     * calling UnityBridge.
     */
    private static String mGameObjectName = "";
    private static String mGameObjectMethodName = "";

    public static void SetDebug(boolean debug){
        mDebug = debug;
        ExceptionHandler.getInstance().setDebug(debug);
    }

    /**
     * A null argument keeps the earlier name, so a caller can change just one of the two names.
     */
    public static void SetCallback(String gameObjectName, String methodName){
        if(null!= gameObjectName) {
            mGameObjectName = gameObjectName;
        }
        if(null!= methodName) {
            mGameObjectMethodName = methodName;
        }

        if (mDebug)
            Log.d(TAG, "SetCallback, gameObjectName: " + mGameObjectName + ", methodName: " + mGameObjectMethodName);

        ExceptionHandler.getInstance().setCallback(new ExceptionHandler.HandleCallback() {
            @Override
            public void onNotify() {
                if (mDebug)
                    Log.d(TAG, "onNotify, UnitySendMessage, gameObjectName: " + mGameObjectName + ", methodName: " + mGameObjectMethodName);
                // Any Throwable from the send is caught here, so a failing Unity call cannot
                // escape from the notification handler.
                try {
                    if(null!= mGameObjectName && !mGameObjectName.isEmpty() && null!= mGameObjectMethodName && !mGameObjectMethodName.isEmpty()){
                        UnityBridge.sendMessage(mGameObjectName, mGameObjectMethodName, "");
                    }
                }catch(Throwable throwable){
                    if (mDebug)
                        Log.e(TAG, "onNotify, UnitySendMessage Throwable: " + throwable.toString());
                }
            }
        });
    }

    public static void Install(Context context) {
        ExceptionHandler.getInstance().install(context);
    }

    public static void Uninstall(){
        ExceptionHandler.getInstance().uninstall();
    }

    public static String GetUncaughtException(boolean historyLog){
        return ExceptionHandler.getInstance().getUncaughtException(historyLog);
    }

    public static void Raise(){
        // Always throws an unchecked NullPointerException with the message "java-oops"; it never
        // returns normally.
        throw new NullPointerException("java-oops");
    }

    public static String GetStackInfo(){
        StringBuilder stringBuilder = new StringBuilder();
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        // Frames are appended back to back with no separator, so the result is one unbroken
        // string.
        for (StackTraceElement element : stacks) {
            stringBuilder.append(element.toString());
        }
        return stringBuilder.toString();
    }

    public static void CheckHistoryException(){
        ExceptionHandler.getInstance().checkHistoryException();
    }
}
