/*
 * The Wi-Fi P2P services' callback, registered through IP2PAidlInterface.registerCallback. The
 * services run in their own processes, so it is an AIDL interface: the Stub receives the calls in
 * the registering process, the Proxy sends them from the service's.
 */
package com.privotix.wifip2p;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnStateChangeListener extends IInterface {
    /** A P2PTransferStatus value and its detail. */
    void onStateChange(int state, String value) throws RemoteException;

    /**
     * The three values travel in this order, and onTransact reads them back in the same order.
     */
    void onProgress(long transBytes, long totalBytes, double speedMBps) throws RemoteException;

    /** A received file (or merged batch) by name; divided once its batch is being split. */
    void onDivideFileAsync(String fileName, String info, boolean divided) throws RemoteException;

    void onLogReport(String log) throws RemoteException;

    abstract class Stub extends Binder implements OnStateChangeListener {
        private static final String DESCRIPTOR = "com.privotix.wifip2p.OnStateChangeListener";
        /**
         * The four codes are consecutive, starting at FIRST_CALL_TRANSACTION, with onLogReport
         * last. The range check in onTransact depends on that, so a new method must take the next
         * code and the check must be widened.
         */
        static final int TRANSACTION_onStateChange = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onDivideFileAsync = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onLogReport = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Makes queryLocalInterface return this stub, so asInterface in the registering
            // process returns the listener itself and no Parcels are involved.
            attachInterface(this, DESCRIPTOR);
        }

        public static OnStateChangeListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof OnStateChangeListener) {
                return (OnStateChangeListener) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the four go to Binder's default handling. This also lets the switch
            // treat every remaining code as onLogReport.
            if (code < TRANSACTION_onStateChange || code > TRANSACTION_onLogReport) {
                return super.onTransact(code, data, reply, flags);
            }
            // Consumes and checks the token that Proxy.data wrote, so the reads below start at the
            // first argument.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onStateChange:
                    onStateChange(data.readInt(), data.readString());
                    break;
                case TRANSACTION_onProgress:
                    onProgress(data.readLong(), data.readLong(), data.readDouble());
                    break;
                case TRANSACTION_onDivideFileAsync:
                    // A boolean travels as an int, and any nonzero value is read as true. Proxy
                    // writes 1 or 0.
                    onDivideFileAsync(data.readString(), data.readString(), data.readInt() != 0);
                    break;
                // After the range check, only FIRST_CALL_TRANSACTION + 3 can reach here, which is
                // onLogReport.
                default:
                    onLogReport(data.readString());
                    break;
            }
            // Lets Proxy.call's readException return normally.
            reply.writeNoException();
            return true;
        }

        private static final class Proxy implements OnStateChangeListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Takes ownership of data and recycles it together with reply, even on failure.
             * Callers must not touch data after this call. Flags 0 make the call synchronous, and
             * readException rethrows an exception sent back by the receiver.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Each call starts from a fresh pooled Parcel with the interface token first, because
             * onTransact checks the token before reading any argument.
             */
            private static Parcel data() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onStateChange(int state, String value) throws RemoteException {
                Parcel data = data();
                // Written in the order of the onTransact case; reading in any other order would
                // mix up the arguments.
                data.writeInt(state);
                data.writeString(value);
                call(TRANSACTION_onStateChange, data);
            }

            @Override
            public void onProgress(long transBytes, long totalBytes, double speedMBps) throws RemoteException {
                Parcel data = data();
                data.writeLong(transBytes);
                data.writeLong(totalBytes);
                data.writeDouble(speedMBps);
                call(TRANSACTION_onProgress, data);
            }

            @Override
            public void onDivideFileAsync(String fileName, String info, boolean divided) throws RemoteException {
                Parcel data = data();
                data.writeString(fileName);
                data.writeString(info);
                // 1 for true, 0 for false, to match the stub's readInt() != 0.
                data.writeInt(divided ? 1 : 0);
                call(TRANSACTION_onDivideFileAsync, data);
            }

            @Override
            public void onLogReport(String log) throws RemoteException {
                Parcel data = data();
                data.writeString(log);
                call(TRANSACTION_onLogReport, data);
            }
        }
    }
}
