/*
 * Opens a web page of the account service in a Custom Tab (CustomTabActivity) over the game, and
 * sends the tab's events back to the Unity object that opened it.
 */
package com.privotix.mlpass;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public final class CustomTabManager {
    private static String sGameObjectName = "";

    private CustomTabManager() {
    }

    /** Opens url in a Custom Tab; "OnCustomTabClose" goes to gameObjectName once the tab is closed. */
    public static void OpenCustomTab(String gameObjectName, String url) {
        sGameObjectName = gameObjectName == null ? "" : gameObjectName;
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, CustomTabActivity.class).putExtra("url", url));
    }

    public static void OnCallback(String event, String data) {
        UnityPlayer.UnitySendMessage(sGameObjectName, event, data);
    }
}
