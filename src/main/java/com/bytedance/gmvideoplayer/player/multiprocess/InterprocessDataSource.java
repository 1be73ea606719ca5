/*
 * Exposes a random-access byte source across processes: a caller asks for the total size, reads
 * blocks by position with a size and timeout, and finally closes it. Stub unpacks each numbered
 * request in the serving process and calls the implementation, while Proxy packs arguments on the
 * calling side and unpacks the reply. Block contents travel as ParcelableBytes preceded by a
 * presence marker. As with the other interfaces here, Proxy hands unhandled codes to a default
 * implementation if one was set.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InterprocessDataSource extends IInterface {
    long getSize() throws RemoteException;

    /**
     * Arguments cross as a long followed by two ints in this order; the returned block may be
     * null.
     */
    ParcelableBytes readBlock(long position, int size, int timeout) throws RemoteException;

    void close() throws RemoteException;

    abstract class Stub extends Binder implements InterprocessDataSource {

        private static final String DESCRIPTOR = "com.bytedance.gmvideoplayer.player.multiprocess.IInterprocessDataSource";
        /**
         * The codes are 1, 2 and 3: FIRST_CALL_TRANSACTION is 1, so the literals 2 and 3 below
         * follow it in sequence and match the cases in onTransact.
         */
        static final int TRANSACTION_getSize = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_readBlock = 2;
        static final int TRANSACTION_close = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; a binder from this process yields the local object; otherwise a new
         * Proxy wraps it.
         */
        public static InterprocessDataSource asInterface(IBinder binder) {
            IInterface localInterface;
            if (binder == null) {
                return null;
            } else {
                localInterface = binder.queryLocalInterface(DESCRIPTOR);
                return localInterface != null && localInterface instanceof InterprocessDataSource ? (InterprocessDataSource) localInterface : new Proxy(binder);
            }
        }

        public static InterprocessDataSource getDefaultImpl() {
            return InterprocessDataSource.Stub.Proxy.defaultImpl;
        }

        /**
         * Settable once: a second call throws regardless of the argument, and a null first call
         * returns false without storing anything.
         */
        public static boolean setDefaultImpl(InterprocessDataSource impl) {
            if (InterprocessDataSource.Stub.Proxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                InterprocessDataSource.Stub.Proxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Case 1 reuses the position slot to hold the size result before writing it as a long.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            long position = 0;
            int size = 0;
            int timeout;
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    position = this.getSize();
                    reply.writeNoException();
                    reply.writeLong(position);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    // Read order must mirror Proxy's writes: if Proxy sends position 4096, size
                    // 65536 and timeout 500, these three reads return 4096, 65536 and 500 in that
                    // order.
                    position = data.readLong();
                    size = data.readInt();
                    timeout = data.readInt();
                    ParcelableBytes block = this.readBlock(position, size, timeout);
                    reply.writeNoException();
                    // 1 then the block when present, 0 alone when the implementation returned
                    // null.
                    if (block != null) {
                        reply.writeInt(1);
                        block.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    this.close();
                    reply.writeNoException();
                    return true;
                case 1598968902:
                    // interface transaction: reply with the descriptor
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Calling-side wrapper around the remote binder; parcels are recycled in finally on every
         * path.
         */
        private static class Proxy implements InterprocessDataSource {
            public static InterprocessDataSource defaultImpl;

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public long getSize() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                long result;
                try {
                    data.writeInterfaceToken(InterprocessDataSource.Stub.DESCRIPTOR);
                    boolean transacted = this.remote.transact(1, data, reply, 0);
                    // Only when the remote does not handle the code and a default exists is the
                    // size taken from the default implementation.
                    if (!transacted && InterprocessDataSource.Stub.getDefaultImpl() != null) {
                        result = InterprocessDataSource.Stub.getDefaultImpl().getSize();
                        return result;
                    }

                    reply.readException();
                    // The size follows the status that readException consumed.
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public ParcelableBytes readBlock(long position, int size, int timeout) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                ParcelableBytes result;
                try {
                    data.writeInterfaceToken(InterprocessDataSource.Stub.DESCRIPTOR);
                    data.writeLong(position);
                    data.writeInt(size);
                    data.writeInt(timeout);
                    boolean transacted = this.remote.transact(2, data, reply, 0);
                    // On this path a 0 marker yields null; otherwise the block is rebuilt from the
                    // rest of the reply.
                    if (transacted || InterprocessDataSource.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (0 != reply.readInt()) {
                            ParcelableBytes block = ParcelableBytes.CREATOR.createFromParcel(reply);
                            return block;
                        }

                        result = null;
                        return result;
                    }

                    result = InterprocessDataSource.Stub.getDefaultImpl().readBlock(position, size, timeout);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public void close() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(InterprocessDataSource.Stub.DESCRIPTOR);
                    boolean transacted = this.remote.transact(3, data, reply, 0);
                    if (transacted || InterprocessDataSource.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    InterprocessDataSource.Stub.getDefaultImpl().close();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public String getInterfaceDescriptor() {
                return "com.bytedance.gmvideoplayer.player.multiprocess.IInterprocessDataSource";
            }
        }
    }

    /**
     * Reports size 0, returns no block and ignores close; asBinder returns null.
     */
    class DefaultImpl implements InterprocessDataSource {

        public long getSize() throws RemoteException {
            return 0L;
        }

        public ParcelableBytes readBlock(long position, int size, int timeout) throws RemoteException {
            return null;
        }

        public void close() throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
