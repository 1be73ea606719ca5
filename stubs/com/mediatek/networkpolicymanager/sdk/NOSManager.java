/*
 * Stand-in for MediaTek's network observation manager (com.mediatek.networkpolicymanager.sdk) and
 * the phone's service behind it (the phone is not rebuilt). It answers as the phone of the run: a
 * MediaTek phone with the service when the system property vendor.mediatek is "supported", else a
 * phone without it.
 * The supported phone can monitor link quality (capability 4) and takes a listener that asks for
 * it; a listener is told whether it was taken. Starting or stopping a monitor that the phone can
 * run tells each taken listener its state (1 running, 0 stopped) with the monitor's bundle.
 */
package com.mediatek.networkpolicymanager.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class NOSManager {
    private static final int CAPABILITY_LINK_QUALITY = 4;

    private final List<INOSListener> mListeners = new ArrayList<>();

    public int getAPKCapability() {
        return "supported".equals(System.getProperty("vendor.mediatek")) ? CAPABILITY_LINK_QUALITY : 0;
    }

    public void addINOSListener(INOSListener listener, int capability, Bundle extras) {
        boolean taken = (capability & getAPKCapability()) != 0;
        if (taken) {
            mListeners.add(listener);
        }
        listener.onListenerStateChanged(taken, extras);
    }

    public void startMonitor(int flag, Bundle bundle) {
        tell(flag, 1, bundle);
    }

    public void stopMonitor(int flag, Bundle bundle) {
        tell(flag, 0, bundle);
    }

    private void tell(int flag, int state, Bundle bundle) {
        if ((flag & getAPKCapability()) != 0) {
            for (INOSListener listener : mListeners) {
                listener.onMonitorStateChanged(flag, state, bundle);
            }
        }
    }
}
