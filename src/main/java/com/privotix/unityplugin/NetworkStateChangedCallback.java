/*
 * Listener for NetworkStateReceiver that, on each notification, forwards an empty-argument message
 * to a fixed game object and method through UnityBridge.sendMessage, doing nothing if either name
 * is null or empty.
 */
package com.privotix.unityplugin;

public class NetworkStateChangedCallback implements NetworkStateReceiver.IStateChangedCallback {
    private static final String TAG = "MLSDK-NetworkStateChangedCallback";

    private String mGameObjectName;
    private String mMethodName;

    public NetworkStateChangedCallback(String gameObjectName, String methodName) {
        mGameObjectName = gameObjectName;
        mMethodName = methodName;
    }

    public String GetGameObjectName() {
        return mGameObjectName;
    }

    public String GetMethodName() {
        return mMethodName;
    }

    @Override
    public void OnNotify() {
        // Names are checked on every notification rather than in the constructor, so a listener
        // built with empty names can stay registered but silent.
        if (mGameObjectName == null || mGameObjectName.isEmpty()
            || mMethodName == null || mMethodName.isEmpty()) {
            return;
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "OnNotify, gameObjectName: " + mGameObjectName + ", methodName: " + mMethodName);
        }

        UnityBridge.sendMessage(mGameObjectName, mMethodName, "");
    }
}
