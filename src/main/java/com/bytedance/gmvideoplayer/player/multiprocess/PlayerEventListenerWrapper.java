/*
 * Carries player events from one process to a listener in another through the single call
 * notifyEvent, which takes an int event and a string message. Proxy writes the token, the event
 * and then the message; Stub checks the token, reads the two values in that order and invokes the
 * implementation. If the remote side does not handle the call code, Proxy passes the event to a
 * default implementation when one has been set.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PlayerEventListenerWrapper extends IInterface {

    /**
     * The message may be null, since writeString and readString carry null through the parcel.
     */
    void notifyEvent(int event, String message) throws RemoteException;

    abstract class Stub extends Binder implements PlayerEventListenerWrapper {

        /**
         * Proxy writes this token first and onTransact checks it with enforceInterface, so both
         * sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.bytedance.gmvideoplayer.player.multiprocess.IPlayerEventListenerWrapper";

        static final int TRANSACTION_notifyEvent = (IBinder.FIRST_CALL_TRANSACTION);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; a listener in this process is returned directly; otherwise a new Proxy
         * wraps the binder.
         */
        public static PlayerEventListenerWrapper asInterface(IBinder binder) {
            IInterface localInterface;
            if (binder == null) {
                return null;
            } else {
                localInterface = binder.queryLocalInterface(DESCRIPTOR);
                return localInterface != null && localInterface instanceof PlayerEventListenerWrapper ? (PlayerEventListenerWrapper) localInterface : new Proxy(binder);
            }
        }

        public static PlayerEventListenerWrapper getDefaultImpl() {
            return PlayerEventListenerWrapper.Stub.Proxy.defaultImpl;
        }

        /**
         * Settable once per process: a second call throws, and a null first call returns false and
         * stores nothing.
         */
        public static boolean setDefaultImpl(PlayerEventListenerWrapper impl) {
            if (PlayerEventListenerWrapper.Stub.Proxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                PlayerEventListenerWrapper.Stub.Proxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int event = 0;
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // The int must be read before the string because Proxy writes them in that
                    // order.
                    event = data.readInt();
                    String message = data.readString();
                    this.notifyEvent(event, message);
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

        private static class Proxy implements PlayerEventListenerWrapper {
            public static PlayerEventListenerWrapper defaultImpl;

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Flags 0 makes this a blocking call, so the sender waits until the listener's
             * notifyEvent returns and sees any exception it recorded through readException.
             */
            public void notifyEvent(int event, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(event);
                    data.writeString(message);
                    boolean transacted = this.remote.transact(1, data, reply, 0);
                    if (transacted || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().notifyEvent(event, message);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public String getInterfaceDescriptor() {
                return "com.bytedance.gmvideoplayer.player.multiprocess.IPlayerEventListenerWrapper";
            }
        }
    }

    /**
     * Ignores every event and has no binder; it serves as a fallback through setDefaultImpl.
     */
    class DefaultImpl implements PlayerEventListenerWrapper {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void notifyEvent(int event, String message) throws RemoteException {

        }
    }
}
