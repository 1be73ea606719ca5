/*
 * Opens and closes an account web page for the Unity game, either as an in-process KitWebDialog or
 * through a KitRemoteClient session whose page is hosted by a bound service. ShowAccountKit first
 * checks for a current activity and the internet permission. Then, on the UI thread, it bumps a
 * request counter, closes whatever is open, and starts the chosen path. The remote client receives
 * the dialog-showing runnable as its fallback, so a remote start that fails before attaching ends
 * in the in-process dialog. remoteSession, tmpDialog and requestGeneration are changed only on the
 * main thread, and CloseAccountKit also posts its work there.
 */
package com.lanrevo.Accountkit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class EntryPoint
{
    public static String TAG = "LanrevoKit";

    private static Session remoteSession;
    private static KitWebDialog tmpDialog;
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set from Unity through SetWebViewMultiProcessEnabled; while it is still null, the stored
     * shared preference decides.
     */
    private static volatile Boolean multiProcessOverride;
    /**
     * Bumped by every show and close request; a pending dialog runnable compares the value it
     * captured with this one and drops itself once a newer request exists.
     */
    private static long requestGeneration;

    public static void SetWebViewMultiProcessEnabled(boolean enabled)
    {
        multiProcessOverride = enabled;
    }

    private static boolean isWebViewMultiProcessEnabled(Activity activity)
    {
        // An explicit override always wins over the stored setting.
        if (multiProcessOverride != null) return multiProcessOverride;

        try
        {
            // Only the exact string "1" enables it; a missing key reads as "0".
            return "1".equals(activity.getApplicationContext().
                    getSharedPreferences("__SharedPreference__", Context.MODE_PRIVATE)
                    .getString("WebView_MultiProcessEnabled", "0"));
        }
        catch (RuntimeException e)
        {
            // If the preferences lookup throws, the page opens in the in-process dialog.
            return false;
        }
    }

    private static boolean canShow(Activity activity)
    {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void closeCurrent()
    {
        // The field is cleared before closing, so a session's onClosed callback fired during close
        // finds no match and leaves nothing to reset.
        Session session = remoteSession;
        remoteSession = null;
        if (session != null) session.close();
        if (tmpDialog == null) return;
        // Resources are released before the dialog is dismissed, and the field is then cleared so
        // a repeated close does nothing.
        tmpDialog.ReleaseResources();
        tmpDialog.dismiss();
        tmpDialog = null;
    }

    /**
     * Handle for a remote page session: start begins hosting and close asks it to end.
     */
    interface Session
    {
        void start();

        void close();
    }

    /**
     * Lets a session tell EntryPoint that it has finished so the stored reference can be dropped.
     */
    interface SessionListener
    {
        void onClosed(Session session);
    }

    private static String INTERNET_PERMISSION = android.Manifest.permission.INTERNET;
    private static boolean CheckPrerequest()
    {
        if(UnityPlayer.currentActivity == null)
        {
            Log.w(TAG, "need call InitAccountKit first");
            return false;
        }

        boolean checkInternet = (UnityPlayer.currentActivity.getPackageManager()
                .checkPermission(INTERNET_PERMISSION,UnityPlayer.currentActivity.getPackageName()) ==  PackageManager.PERMISSION_GRANTED);
        if(checkInternet == false)
        {
            Log.w(TAG, "need add " + INTERNET_PERMISSION + " to manifest.xml");
            return false;
        }

        return true;
    }


    public static void ShowAccountKit(String gameObjectName, String sURL, String sParam, String sLang, String sPlayerID, String sPlayerDeviceID)
    {
        if(CheckPrerequest() == false)
            return;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The request number is captured before closing, so showDialog can later tell
                // whether a newer show or close has come in.
                long request = ++requestGeneration;
                closeCurrent();
                Activity activity = UnityPlayer.currentActivity;
                if (!canShow(activity)) return;
                Runnable showDialog = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Skip if a newer show/close request superseded this one
                        if (request != requestGeneration || !canShow(activity)) return;
                        tmpDialog = new KitWebDialog(activity,
                                gameObjectName, sURL, sParam, sLang, sPlayerID, sPlayerDeviceID);
                        tmpDialog.show();
                    }
                };
                // Remote hosting is used only on Android R or later with the multi-process flag
                // on; otherwise the dialog opens in this process at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && isWebViewMultiProcessEnabled(activity))
                {
                    Bundle args = new Bundle();
                    args.putString("gameObjectName", gameObjectName);
                    args.putString("url", sURL);
                    args.putString("params", sParam);
                    args.putString("lang", sLang);
                    args.putString("playerId", sPlayerID);
                    args.putString("deviceId", sPlayerDeviceID);
                    remoteSession = new KitRemoteClient(activity, args, showDialog,
                            new SessionListener()
                            {
                                @Override
                                public void onClosed(Session session)
                                {
                                    // The field is cleared only if it still points at this
                                    // session, because a newer session may already have replaced
                                    // it.
                                    if (remoteSession == session) remoteSession = null;
                                }
                            });
                    remoteSession.start();
                }
                else
                {
                    showDialog.run();
                }
            }
        });
    }

    public static void CloseAccountKit()
    {
        ui.post(new Runnable() {
            @Override
            public void run() {
                // Bumping the counter also cancels a fallback dialog that an earlier remote
                // session may still run.
                ++requestGeneration;
                closeCurrent();
            }
        });
    }
}
