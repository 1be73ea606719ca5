/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): a plain view as the
 * game's surface, the current activity and player that the plugin reads, and UnitySendMessage,
 * which prints one line "UnitySendMessage <object> <method> <message>" instead of reaching C#.
 * Of the engine's settings it keeps gcMaxTimeSlice, and SetSDKReporter names the static method
 * that SDKReporter.Report passes the engine's cold-start steps to.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    public static UnityPlayer currentPlayer;
    public static int gcMaxTimeSlice;

    public UnityPlayer(Context context) {
        super(context);
        currentPlayer = this;
    }

    public static void SetSDKReporter(String className, String methodName) {
        SDKReporter.mClazzName = className;
        SDKReporter.mMethodName = methodName;
    }

    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage " + object + " " + method + " " + message);
    }
}
