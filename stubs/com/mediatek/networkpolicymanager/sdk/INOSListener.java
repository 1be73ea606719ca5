/*
 * Stand-in for the binder callback of MediaTek's network observation service
 * (com.mediatek.networkpolicymanager.sdk, not served by any registry): the events the service
 * sends a registered listener.
 */
package com.mediatek.networkpolicymanager.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface INOSListener extends IInterface {
    void onCfgParmChanged(int state, Bundle bundle);

    void onMonitorStateChanged(int flag, int state, Bundle bundle);

    void onMonitorSensitivityChanged(int flag, int state, Bundle bundle);

    void onMonitorLocalLinkQualityAlarm(int flag, int state, Bundle bundle);

    void onMonitorFullLinkQualityAlarm(int flag, int state, Bundle bundle);

    void onListenerStateChanged(boolean state, Bundle bundle);

    void onServiceDie();

    abstract class Stub extends Binder implements INOSListener {
        private static final String DESCRIPTOR = "com.mediatek.networkpolicymanager.sdk.INOSListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
