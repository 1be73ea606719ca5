/*
 * Stand-in for the binder interface of Transsion's TMS system server (com.transsion.tms.sdk.aidl,
 * the server side of the TMS SDK, part of the phone's system and not served by any registry): the
 * calls TMSManager makes. Stub.asInterface gives the server's own object when it lives in this
 * process; no proxy for a server in another process is kept, so for such a binder it gives null.
 */
package com.transsion.tms.sdk.aidl;

import android.net.Network;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITMSServer extends IInterface {
    boolean registerClient() throws RemoteException;

    boolean registerCallBack(ITMSCallback callback) throws RemoteException;

    void appStartCompleted() throws RemoteException;

    boolean isLowRamDevice() throws RemoteException;

    boolean isAppStartAccelerated() throws RemoteException;

    boolean requestBoost(String scene, int duration, String hintType) throws RemoteException;

    boolean requestBindCpu(String scene, long mask) throws RemoteException;

    boolean requestUnbindCpu(long handle) throws RemoteException;

    boolean requestRefreshMode(int mode) throws RemoteException;

    boolean requestResource(String hintType, int value, boolean on) throws RemoteException;

    float getDeviceTemperature(String type) throws RemoteException;

    String getServerVersion() throws RemoteException;

    boolean setMultilinkEnabledByPhone(boolean on) throws RemoteException;

    boolean isDualDataEnabledSupport() throws RemoteException;

    boolean setDualPatternModeEnabled(boolean on) throws RemoteException;

    boolean isSupportFeatureByType(String feature) throws RemoteException;

    void uploadAppInfo(String uploadData) throws RemoteException;

    boolean isSupportAccelerate() throws RemoteException;

    boolean switchAppNetWorkAccelerated(boolean isOn, String pkgName) throws RemoteException;

    boolean isAppNetWorkAccelerated() throws RemoteException;

    boolean isAcceleratedEnabled(String acceleratedKey) throws RemoteException;

    boolean cancelAllRequest() throws RemoteException;

    boolean cancelRequest(String requestId) throws RemoteException;

    boolean isPrimaryCellularNetwork(Network network) throws RemoteException;

    void startVibrator(String packageName, int usage, int cmdId, int loop, int effectId) throws RemoteException;

    void stopVibrator() throws RemoteException;

    void setForeground(boolean foreground) throws RemoteException;

    abstract class Stub extends Binder implements ITMSServer {
        private static final String DESCRIPTOR = "com.transsion.tms.sdk.aidl.ITMSServer";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITMSServer asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITMSServer ? (ITMSServer) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
