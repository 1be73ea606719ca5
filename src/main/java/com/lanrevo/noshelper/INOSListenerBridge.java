/*
 * Relays network-monitor events from a NOSManager service to a caller-supplied INOSCallback, and
 * starts or stops monitoring on the "wlan0" interface. The Stub field receives each service call
 * and forwards it unchanged to the callback method of the same name and arguments. The callback is
 * fixed at construction. StartMonitor registers the stub and then starts monitoring. StopMonitor
 * sends only the stop request, using the same flag and bundle.
 */
package com.lanrevo.noshelper;

import android.os.Bundle;

import com.mediatek.networkpolicymanager.sdk.INOSListener;
import com.mediatek.networkpolicymanager.sdk.NOSManager;

public class INOSListenerBridge {
    /**
     * Binder stub the service calls into; each method reads the outer callback field at call time,
     * so events are dropped without error when the bridge was built with a null callback.
     */
    INOSListener.Stub mtklistener = new INOSListener.Stub() {
        @Override
        public void onCfgParmChanged(int state, Bundle bundle) {
            if (callback != null) {
                callback.onCfgParmChanged(state, bundle);
            }
        }

        @Override
        public void onMonitorStateChanged(int flag, int state, Bundle bundle) {
            if (callback != null) {
                callback.onMonitorStateChanged(flag, state, bundle);
            }
        }

        @Override
        public void onMonitorSensitivityChanged(int flag, int state, Bundle bundle) {
            if (callback != null) {
                callback.onMonitorSensitivityChanged(flag, state, bundle);
            }
        }

        @Override
        public void onMonitorLocalLinkQualityAlarm(int flag, int state, Bundle bundle) {
            if (callback != null) {
                callback.onMonitorLocalLinkQualityAlarm(flag, state, bundle);
            }
        }

        @Override
        public void onMonitorFullLinkQualityAlarm(int flag, int state, Bundle bundle) {
            if (callback != null) {
                callback.onMonitorFullLinkQualityAlarm(flag, state, bundle);
            }
        }

        @Override
        public void onListenerStateChanged(boolean state, Bundle bundle) {
            if (callback != null) {
                callback.onListenerStateChanged(state, bundle);
            }
        }

        @Override
        public void onServiceDie() {
            if (callback != null) {
                callback.onServiceDie();
            }
        }
    };
    /**
     * Assigned only in the constructor and never changed afterwards; may be null.
     */
    private INOSCallback callback;

    public INOSListenerBridge(INOSCallback cb) {
        callback = cb;
    }

    /**
     * The listener is registered, using the capability the manager itself reports, before
     * monitoring starts, so it is already in place when the service begins emitting events.
     */
    public void StartMonitor(NOSManager nosManager) {
        nosManager.addINOSListener(mtklistener, nosManager.getAPKCapability(), null);
        Bundle b = new Bundle();
        b.putString("interfacename", "wlan0");
        final int flag = 4;

        // StopMonitor has to send the same flag and interface name for the request to match this
        // one.
        nosManager.startMonitor(flag, b);
    }

    public void StopMonitor(NOSManager nosManager) {
        Bundle b = new Bundle();
        b.putString("interfacename", "wlan0");
        final int flag = 4;

        nosManager.stopMonitor(flag, b);
    }

    /**
     * Implementations run on whatever thread the binder delivers the stub call on, usually a
     * binder pool thread rather than the main thread.
     */
    public interface INOSCallback {
        void onCfgParmChanged(int state, Bundle bundle);

        void onMonitorStateChanged(int flag, int state, Bundle bundle);

        void onMonitorSensitivityChanged(int flag, int state, Bundle bundle);

        void onMonitorLocalLinkQualityAlarm(int flag, int state, Bundle bundle);

        void onMonitorFullLinkQualityAlarm(int flag, int state, Bundle bundle);

        void onListenerStateChanged(boolean listening, Bundle bundle);

        void onServiceDie();
    }
}
