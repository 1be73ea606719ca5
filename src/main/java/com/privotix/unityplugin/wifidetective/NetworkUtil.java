/*
 * The telephony side of the network check. checkSignalStrength registers one MyPhoneStateListener
 * for signal strength changes, which sends each level to the given Unity object;
 * unRegisterPhoneStateListener stops it. mobileNetworkType sends the mobile data network's radio
 * type (a TelephonyManager.NETWORK_TYPE_* number, -1 when it cannot be read) to the Unity object.
 */
package com.privotix.unityplugin.wifidetective;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.privotix.unityplugin.AndroidUtile;
import com.unity3d.player.UnityPlayer;

public class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    private static MyPhoneStateListener sListener;

    /**
     * Replaces an earlier listener. Must run on a thread with a Looper (Unity's main thread), where
     * the signal changes are then delivered.
     */
    public static void checkSignalStrength(Context context, String objectName, String callbackName, String appId) {
        try {
            unRegisterPhoneStateListener(context);
            MyPhoneStateListener listener = new MyPhoneStateListener();
            listener.setUnityObject(context, objectName, callbackName);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            sListener = listener;
        } catch (Throwable t) {
            DeviceScanManager.LogError(TAG, "checkSignalStrength, Throwable: " + t);
        }
    }

    public static void unRegisterPhoneStateListener(Context context) {
        if (sListener == null) {
            return;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(sListener, PhoneStateListener.LISTEN_NONE);
        } catch (Throwable t) {
            DeviceScanManager.LogError(TAG, "unRegisterPhoneStateListener, Throwable: " + t);
        }
        sListener = null;
    }

    public static void mobileNetworkType(Context context, String objectName, String callbackName) {
        UnityPlayer.UnitySendMessage(objectName, callbackName, String.valueOf(AndroidUtile.getNetworkType(context)));
    }
}
