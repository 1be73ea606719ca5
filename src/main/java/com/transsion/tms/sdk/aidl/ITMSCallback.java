/*
 * Defines a Binder callback with one method that carries an event type and a JSON string between
 * processes. Stub is the receiving side: it unpacks each incoming transaction and calls
 * systemCallback on itself. Proxy is the sending side: it writes both strings into a Parcel and
 * makes a blocking transact call. When transact returns false, Proxy falls back to a process-wide
 * default implementation. asInterface picks either the local object or a new Proxy.
 */
package com.transsion.tms.sdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITMSCallback extends IInterface
{
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements ITMSCallback
    {
        private static final String DESCRIPTOR = "com.transsion.tms.sdk.aidl.ITMSCallback";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object when it is
            // used from the same process.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.transsion.tms.sdk.aidl.ITMSCallback interface,
         * generating a proxy if needed.
         */
        public static ITMSCallback asInterface(IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
            // A binder from the same process yields this stub directly, so its calls skip Parcels;
            // any other binder is wrapped in a Proxy.
            if (((iin != null)&&(iin instanceof ITMSCallback))) {
                return ((ITMSCallback)iin);
            }
            return new Proxy(obj);
        }
        @Override public IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers the framework's descriptor query with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_systemCallback:
                {
                    // Rejects a Parcel whose interface token does not match DESCRIPTOR; Proxy
                    // writes that token with writeInterfaceToken. The two strings are then read in
                    // the order Proxy wrote them.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.systemCallback(_arg0, _arg1);
                    // Writes the no-exception marker that Proxy's readException expects to find.
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        public static class Proxy implements ITMSCallback
        {
            private IBinder mRemote;
            public Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            @Override public IBinder asBinder()
            {
                return mRemote;
            }
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public void systemCallback(String eventType, String bundleJson) throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(eventType);
                    _data.writeString(bundleJson);
                    // Flags of 0 make this a two-way call that waits for the reply Parcel.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_systemCallback, _data, _reply, 0);
                    // A false result generally means the code was not understood. A registered
                    // default implementation then takes the call; without one, the reply is still
                    // checked.
                    if (!_status) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().systemCallback(eventType, bundleJson);
                            return;
                        }
                    }
                    // Rethrows an exception that the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Parcels taken from obtain() are returned to the pool on every path,
                    // including when an exception is thrown.
                    _reply.recycle();
                    _data.recycle();
                }
            }
            public static ITMSCallback sDefaultImpl;
        }
        /**
         * The only transaction code of this interface: Proxy sends it and Stub.onTransact matches
         * it.
         */
        public static final int TRANSACTION_systemCallback = (FIRST_CALL_TRANSACTION + 0);
        public static boolean setDefaultImpl(ITMSCallback impl) {
            // Only the first non-null default implementation is kept.
            if (Stub.Proxy.sDefaultImpl != null) {
                return false;
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        public static ITMSCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
    /**
     * Ignores every event and returns a null binder.
     */
    static public class Default implements ITMSCallback
    {
        @Override public void systemCallback(String eventType, String bundleJson) throws RemoteException
        {
        }
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
    public void systemCallback(String eventType, String bundleJson) throws RemoteException;
}
