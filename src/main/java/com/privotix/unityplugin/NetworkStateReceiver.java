/*
 * Broadcast receiver that, on every broadcast, recomputes which transports are connected and
 * stores the result in static flags read through isWIFIConnected, isMobileConnected and
 * isVPNConnected. After each full scan it notifies every registered IStateChangedCallback in
 * registration order. The flags and listener list are static, so all receiver instances and
 * callers share one state, and listeners are managed through AddListener and RemoveListener.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "MLSDK-NetworkStateReceiver";

    public interface IStateChangedCallback {
        void OnNotify();
    }

    /**
     * AtomicBoolean lets other threads read these; each is true only while the latest scan saw a
     * connected network of that type.
     */
    private static AtomicBoolean mIsWIFIConnected = new AtomicBoolean(false);
    private static AtomicBoolean mIsMobileConnected = new AtomicBoolean(false);
    private static AtomicBoolean mIsVPNConnected = new AtomicBoolean(false);
    /**
     * AddListener keeps duplicates out using equals, which for NetworkStateChangedCallback is
     * object identity because that class does not override equals.
     */
    private static List<IStateChangedCallback> mNetWorkStateChangedCallbackList = new CopyOnWriteArrayList<>();

    public static boolean isWIFIConnected() {
        return mIsWIFIConnected.get();
    }

    public static boolean isMobileConnected() {
        return mIsMobileConnected.get();
    }

    public static boolean isVPNConnected() { return mIsVPNConnected.get(); }

    public static void AddListener(IStateChangedCallback networkStateChangedCallback) {
        if (networkStateChangedCallback == null) {
            return;
        }

        if (!mNetWorkStateChangedCallbackList.contains(networkStateChangedCallback)) {
            mNetWorkStateChangedCallbackList.add(networkStateChangedCallback);
        }
    }

    public static void RemoveListener(IStateChangedCallback networkStateChangedCallback) {
        if (networkStateChangedCallback == null) {
            return;
        }

        if (mNetWorkStateChangedCallbackList.contains(networkStateChangedCallback)) {
            mNetWorkStateChangedCallbackList.remove(networkStateChangedCallback);
        }
    }

    private static void OnStateChanged() {
        // Iterates a snapshot, so AddListener and RemoveListener may run meanwhile; null entries
        // are skipped.
        for (IStateChangedCallback callback : mNetWorkStateChangedCallbackList) {
            if (callback != null) {
                callback.OnNotify();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The scan starts from all-false local results so a transport that has gone away reads
        // false; for example, with Wi-Fi and VPN up, the scan leaves WIFI and VPN true and Mobile false.
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        boolean vpnConnected = false;

        try {
            ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] network = cwjManager.getAllNetworks();
            for (int i = 0; i < network.length; i++) {
                // Each network is inspected in its own try block, so one failing lookup does not
                // stop the rest of the scan.
                try {
                    NetworkInfo networkInfo = cwjManager.getNetworkInfo(network[i]);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        int networkType = networkInfo.getType();
                        if (networkType == ConnectivityManager.TYPE_MOBILE) {
                            NetworkCapabilities cap = cwjManager.getNetworkCapabilities(network[i]);
                            // Mobile counts only when it advertises NET_CAPABILITY_INTERNET; Wi-Fi
                            // and VPN only need to be connected.
                            if (cap != null && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                mobileConnected = true;
                                if (Utile.isDebug()) {
                                    Utile.LogDebug(TAG, "onReceive, Mobile: is connected");
                                }
                            }
                        } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                            wifiConnected = true;
                            if (Utile.isDebug()) {
                                Utile.LogDebug(TAG, "onReceive, WIFI: is connected");
                            }
                        } else if (networkType == ConnectivityManager.TYPE_VPN) {
                            vpnConnected = true;
                            if (Utile.isDebug()) {
                                Utile.LogDebug(TAG, "onReceive, VPN: is connected");
                            }
                        }
                    }
                } catch (Throwable ex) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "onReceive, i: " + i + ", Throwable: " + ex.toString());
                    }
                }
            }

            // Listeners run only after the whole scan, and only if the manager and network list
            // were obtained; an outer failure leaves all flags false and calls no listener.
            mIsWIFIConnected.set(wifiConnected);
            mIsMobileConnected.set(mobileConnected);
            mIsVPNConnected.set(vpnConnected);
            OnStateChanged();
        } catch (Throwable ex) {
            mIsWIFIConnected.set(wifiConnected);
            mIsMobileConnected.set(mobileConnected);
            mIsVPNConnected.set(vpnConnected);
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onReceive, Throwable: " + ex.toString());
            }
        }
    }
}
