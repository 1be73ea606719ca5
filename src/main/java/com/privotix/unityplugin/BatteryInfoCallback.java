/*
 * Forwards battery JSON from BatteryInfoReceiver to Unity via UnityBridge.sendMessage, addressed
 * by the game object and method names fixed at construction. A notification is dropped silently
 * when either name is null or empty.
 */
package com.privotix.unityplugin;

public class BatteryInfoCallback implements BatteryInfoReceiver.ICallback {
    private static final String TAG = "MLSDK-BatteryInfoCallback";

    private String mGameObjectName;
    private String mMethodName;

    public BatteryInfoCallback(String gameObjectName, String methodName) {
        mGameObjectName = gameObjectName;
        mMethodName = methodName;
    }

    public String getGameObjectName() {
        return mGameObjectName;
    }

    public String getMethodName() {
        return mMethodName;
    }

    @Override
    public void onNotify(String data) {
        if (mGameObjectName != null && !mGameObjectName.isEmpty() && mMethodName != null && !mMethodName.isEmpty()) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onNotify, gameObjectName: " + mGameObjectName + ", methodName: " + mMethodName);
            }
            // data is passed unchanged. The receiver sends "{}" when building the JSON fails, so
            // this is never null.
            UnityBridge.sendMessage(mGameObjectName, mMethodName, data);
        }
    }
}
