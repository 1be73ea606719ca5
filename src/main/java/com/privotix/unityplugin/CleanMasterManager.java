/*
 * Exposes CleanMaster to Unity scripts through static entry points and relays each result back to
 * a named GameObject method with UnitySendMessage. Init must run first to set the shared instance;
 * without it, ConnectService and Clean log and return without any callback. Every callback packs
 * its result into one string argument, so the receiving script tells events apart by parsing that
 * text.
 */
package com.privotix.unityplugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class CleanMasterManager {

    private static final String TAG = "CleanMasterManager";
    private static boolean mDebug = false;
    /**
     * Also switches CleanMaster's logging, so one call controls both classes.
     */
    public static void SetDebug(boolean bDebug) {
        mDebug = bDebug;
        CleanMaster.SetDebug(mDebug);
    }

    /**
     * The same object CleanMaster.getInstance returns, so its connection and clean state are
     * shared with any direct user of CleanMaster.
     */
    private static CleanMaster mInstance = null;

    public static void Init(Activity activity) {
        mInstance = CleanMaster.getInstance(activity);
    }

    public static void ConnectService(final String gameObjectName,
                                      final String methodName,
                                      final String jsonParameters) {
        // Without a target there is nowhere to send the result, so the call is refused before the
        // service is touched.
        if(gameObjectName == null || gameObjectName.isEmpty()){
            if(mDebug) Utile.LogError(TAG, "ConnectService, gameObjectName is null or empty");
            return;
        }
        if(methodName == null || methodName.isEmpty()){
            if(mDebug) Utile.LogError(TAG, "ConnectService, methodName is null or empty");
            return;
        }
        if(mDebug) Utile.LogDebug(TAG, "ConnectService"
                    + ", gameObjectName: " + gameObjectName
                    + ", methodName: " + methodName
                    + ", jsonParameters: " + jsonParameters
            );
        if(mInstance == null) {
            if(mDebug) Utile.LogError(TAG, "ConnectService, mInstance is null");
            return ;
        }
        mInstance.connectService(jsonParameters, new CleanMaster.IConnectListener(){

            @Override
            public void onConnected(CleanMaster cleanMaster, int code) {
                if(gameObjectName != null && !gameObjectName.isEmpty()
                        && methodName != null && !methodName.isEmpty())  {
                    // The status is sent as decimal text, e.g. "2" when connected or "-1" on an
                    // error.
                    UnityPlayer.UnitySendMessage(gameObjectName, methodName, "" + code);
                }
            }
        });
    }

    public static void Clean(final String gameObjectName,
                             final String methodName,
                             final String jsonParameters) {
        if(gameObjectName == null || gameObjectName.isEmpty()){
            if(mDebug) Utile.LogError(TAG, "Clean, gameObjectName is null or empty");
            return;
        }
        if(methodName == null || methodName.isEmpty()){
            if(mDebug) Utile.LogError(TAG, "Clean, methodName is null or empty");
            return;
        }
        if(mDebug) Utile.LogDebug(TAG, "Clean"
                    + ", gameObjectName: " + gameObjectName
                    + ", methodName: " + methodName
                    + ", jsonParameters: " + jsonParameters
            );
        if(mInstance == null) {
            if(mDebug) Utile.LogError(TAG, "Clean, mInstance is null");
            return;
        }
        // jsonParameters is passed through unchanged, e.g. {"whiteList":"a.b;c.d"}.
        mInstance.clean(jsonParameters, new CleanMaster.ICleanListener(){

            @Override
            public void onCleanStarted(CleanMaster cleanMaster) {
                if(gameObjectName != null && !gameObjectName.isEmpty()
                        && methodName != null && !methodName.isEmpty())  {
                    UnityPlayer.UnitySendMessage(gameObjectName, methodName, "OnCleanStarted");
                }
            }

            @Override
            public void onCleanInProgress(CleanMaster cleanMaster, String pkg) {
                if(gameObjectName != null && !gameObjectName.isEmpty()
                        && methodName != null && !methodName.isEmpty())  {
                    // The format is "OnCleanInProgress|" plus the package, e.g.
                    // "OnCleanInProgress|a.b", so the receiver has to split on '|' to get the
                    // package.
                    UnityPlayer.UnitySendMessage(gameObjectName, methodName, "OnCleanInProgress|" + pkg);
                }
            }

            @Override
            public void onCleanFinished(CleanMaster cleanMaster, int code) {
                if(gameObjectName != null && !gameObjectName.isEmpty()
                        && methodName != null && !methodName.isEmpty())  {
                    // e.g. "OnCleanFinished|0", or "OnCleanFinished|-1" when the clean could not
                    // start or failed.
                    UnityPlayer.UnitySendMessage(gameObjectName, methodName, "OnCleanFinished|" + code);
                }
            }
        });
    }

}
