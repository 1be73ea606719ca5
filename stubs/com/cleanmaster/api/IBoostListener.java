/*
 * Stand-in for the memory cleaner app's AIDL callback interface (com.cleanmaster.api, served by no
 * registry): the cleaner reports a boost's start, each package it stops, and the finish code.
 * Only a binder in this process is supported, which is all the stand-in cleaner hands out.
 */
package com.cleanmaster.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBoostListener extends IInterface {
    void onBoostStart() throws RemoteException;

    void onBoosting(String packageName) throws RemoteException;

    void onBoostFinished(int code) throws RemoteException;

    abstract class Stub extends Binder implements IBoostListener {
        private static final String DESCRIPTOR = "com.cleanmaster.api.IBoostListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBoostListener asInterface(IBinder binder) {
            return binder == null ? null : (IBoostListener) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
