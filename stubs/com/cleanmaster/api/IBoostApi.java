/*
 * Stand-in for the memory cleaner app's AIDL service interface (com.cleanmaster.api, served by no
 * registry): set the listener, then start a boost that spares the given packages. Only a binder
 * in this process is supported, which is what the stand-in BoostService hands out.
 */
package com.cleanmaster.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IBoostApi extends IInterface {
    void setBoostListener(IBoostListener listener) throws RemoteException;

    void startBoost(List<String> whiteList) throws RemoteException;

    abstract class Stub extends Binder implements IBoostApi {
        private static final String DESCRIPTOR = "com.cleanmaster.api.IBoostApi";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBoostApi asInterface(IBinder binder) {
            return binder == null ? null : (IBoostApi) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
