/*
 * The binder that TransferServer and TransferClient return from onBind. The services run in their
 * own processes, so it is an AIDL interface: the client binds, turns the binder into this
 * interface with Stub.asInterface and registers its OnStateChangeListener.
 */
package com.privotix.wifip2p;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IP2PAidlInterface extends IInterface {
    /**
     * On the receiving side the listener is rebuilt with OnStateChangeListener.Stub.asInterface
     * from the binder in the Parcel, so a null listener arrives as null.
     */
    void registerCallback(OnStateChangeListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IP2PAidlInterface {
        /**
         * The token that Proxy writes first in every call and that onTransact checks. Stub, Proxy
         * and queryLocalInterface must use the same string, or calls are refused and local lookups
         * fail.
         */
        private static final String DESCRIPTOR = "com.privotix.wifip2p.IP2PAidlInterface";
        /**
         * The code that Proxy sends and onTransact matches. Both sides must agree on it, so a new
         * method needs its own code.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // After this, queryLocalInterface on this binder returns this stub, which lets
            // asInterface skip Parcels inside one process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IP2PAidlInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A stub in this process is used directly. Any other binder gets a Proxy that marshals
            // each call.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IP2PAidlInterface) {
                return (IP2PAidlInterface) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query, which is not a registerCallback call.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != TRANSACTION_registerCallback) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws if the token differs. It also consumes the token, so the next read is the
            // binder that Proxy wrote.
            data.enforceInterface(DESCRIPTOR);
            registerCallback(OnStateChangeListener.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
        }

        private static final class Proxy implements IP2PAidlInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(OnStateChangeListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener == null ? null : listener.asBinder());
                    // Flags 0 make the call synchronous, so it blocks until the stub's onTransact
                    // returns.
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    // Rethrows here an exception that the other side wrote into the reply.
                    reply.readException();
                } finally {
                    // Recycled in finally, so both pooled Parcels go back to the pool even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
