/*
 * Defines a binder callback for fast-switch events. Stub receives incoming transactions, checks
 * the interface descriptor, decodes any FastSwitchInfo argument and dispatches to the
 * implementer's methods by transaction code. asInterface gives back the local object for an
 * in-process binder and otherwise wraps the binder in a Proxy, whose callback methods have empty
 * bodies. Default is a do-nothing implementation whose asBinder returns null.
 */
package com.mediatek.networkpolicymanager.sdk.fastswitch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFastSwitchListener extends android.os.IInterface {

    void onFastSwitchInfoNotify(FastSwitchInfo fastSwitchInfo);

    void onNativeFastSwitchServiceDied();

    abstract class Stub extends Binder implements IFastSwitchListener {

        /**
         * Both sides must use this exact string, because enforceInterface checks it on every
         * callback and INTERFACE_TRANSACTION replies with it.
         */
        private static final String DESCRIPTOR =
                "com.mediatek.networkpolicymanager.fastswitch.IFastSwitchListener";

        static final int TRANSACTION_onFastSwitchInfoNotify = 1;

        static final int TRANSACTION_onNativeFastSwitchServiceDied = 2;

        /**
         * A null binder gives null; a binder that has this descriptor attached locally gives the
         * same object back, without a Proxy.
         */
        public static IFastSwitchListener asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }

            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IFastSwitchListener) {
                return (IFastSwitchListener) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            FastSwitchInfo fastSwitchInfo = null;
            switch (code) {
                case TRANSACTION_onFastSwitchInfoNotify:
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int marks whether a FastSwitchInfo follows: any nonzero value
                    // means one is decoded, and zero delivers null to the listener.
                    if (data.readInt() != 0) {
                        fastSwitchInfo = FastSwitchInfo.CREATOR.createFromParcel(data);
                    }
                    onFastSwitchInfoNotify(fastSwitchInfo);
                    break;

                case TRANSACTION_onNativeFastSwitchServiceDied:
                    data.enforceInterface(DESCRIPTOR);
                    onNativeFastSwitchServiceDied();
                    break;

                // Answers the descriptor query without enforceInterface, since this code comes
                // with no interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // Both callbacks write nothing to the reply and report the transaction as handled.
            return true;
        }

        public Stub() {
            // Attaching registers this object under the descriptor, which is what lets asInterface
            // in the same process return it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Works only once: any call after a default has been set throws IllegalStateException, and
         * a null impl returns false and leaves the default unset.
         */
        public static boolean setDefaultImpl(IFastSwitchListener impl) {
            if (null != Proxy.defaultImpl) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (null != impl) {
                Proxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IFastSwitchListener getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        public static class Proxy implements IFastSwitchListener {

            public final IBinder remote;

            /**
             * Static, so a single value is shared by every Proxy instance, and only setDefaultImpl
             * assigns it.
             */
            public static IFastSwitchListener defaultImpl;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onFastSwitchInfoNotify(FastSwitchInfo fastSwitchInfo) {
            }

            @Override
            public void onNativeFastSwitchServiceDied() {
            }
        }
    }

    /**
     * Does nothing on either callback, and asBinder returns null, so it can't be handed to binder
     * calls that need a real IBinder.
     */
    class Default implements IFastSwitchListener {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onFastSwitchInfoNotify(FastSwitchInfo fastSwitchInfo) {
        }

        @Override
        public void onNativeFastSwitchServiceDied() {
        }
    }
}
