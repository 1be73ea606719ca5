/*
 * Lets one process control a player that runs in another process: start, pause, release, attach a
 * surface, grab the current frame and read media info. The serving side extends Stub, whose
 * onTransact unpacks each numbered call from a Parcel and invokes the matching method. The calling
 * side gets a Proxy from asInterface, which packs the arguments, sends them through the binder and
 * unpacks the reply. Both sides must write and read every field in the same order. When the remote
 * end does not recognise a call code, Proxy hands the call to a process-wide default
 * implementation if one has been set.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;
import com.bytedance.gmvideoplayer.player.base.api.FrameBuffer;

public interface DemandPlayerWrapper extends IInterface {

    /**
     * The player is returned as a binder-backed interface, so the caller gets a live handle into
     * the other process; a null player crosses as a null binder and comes back as null.
     */
    IDemandPlayerBehaviourWrapper getPlayer() throws RemoteException;

    void setSurface(Surface surface) throws RemoteException;

    Bitmap getCurrentFrame() throws RemoteException;

    /**
     * The format flag crosses the process as an int, 1 for true and 0 for false, and the returned
     * info may be null.
     */
    FrameBuffer getMediaInfo(boolean format) throws RemoteException;

    void start() throws RemoteException;

    void pause() throws RemoteException;

    void release() throws RemoteException;

    /**
     * A subclass supplies the seven methods; attaching itself under DESCRIPTOR lets asInterface in
     * the same process return this object directly instead of wrapping it in a Proxy.
     */
    abstract class Stub extends Binder implements DemandPlayerWrapper {
        /**
         * Each request starts with this token, written by Proxy and checked by enforceInterface;
         * if the two sides disagree on the string, enforceInterface throws and the call fails.
         */
        private static final String DESCRIPTOR = "com.bytedance.gmvideoplayer.player.multiprocess.IDemandPlayerWrapper";

        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, so getPlayer is 1 and release is 7;
         * these are the same literals onTransact switches on and Proxy passes to transact, so
         * renumbering one place means renumbering all three.
         */
        static final int TRANSACTION_getPlayer = (IBinder.FIRST_CALL_TRANSACTION);

        static final int TRANSACTION_setSurface = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_getCurrentFrame = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_getMediaInfo = (IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_release = (IBinder.FIRST_CALL_TRANSACTION + 6);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder living in this process yields the local object, so
         * calls skip parceling entirely. Otherwise a new Proxy wraps the binder on every call.
         */
        public static DemandPlayerWrapper asInterface(IBinder binder) {
            IInterface localInterface;
            if (binder == null) {
                return null;
            } else {
                localInterface = binder.queryLocalInterface(DESCRIPTOR);
                return localInterface != null && localInterface instanceof DemandPlayerWrapper ? (DemandPlayerWrapper) localInterface : new Proxy(binder);
            }
        }

        public static DemandPlayerWrapper getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * The default can be set only once per process: a second call throws even if the argument
         * is null, while a null first call returns false and leaves it unset.
         */
        public static boolean setDefaultImpl(DemandPlayerWrapper impl) {
            if (Proxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads arguments in the order Proxy wrote them, calls the
         * implementation, and writes the no-exception status before any result, because Proxy
         * reads that status with readException before reading the value.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int formatFlag;
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    IDemandPlayerBehaviourWrapper player = this.getPlayer();
                    reply.writeNoException();
                    // Writing the player as a strong binder keeps the object in this process; the
                    // receiving side wraps it again through
                    // IDemandPlayerBehaviourWrapper.Stub.asInterface.
                    reply.writeStrongBinder(player != null ? player.asBinder() : null);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    Surface surface;
                    // The leading int is a presence marker: 0 means a null surface, any nonzero
                    // value means a Surface follows, matching Proxy writing 1 then the surface.
                    if (0 != data.readInt()) {
                        surface = Surface.CREATOR.createFromParcel(data);
                    } else {
                        surface = null;
                    }

                    this.setSurface(surface);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    Bitmap frame = this.getCurrentFrame();
                    reply.writeNoException();
                    if (frame != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the bitmap
                        // as a return value; the preceding 1 tells Proxy a bitmap follows.
                        frame.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean arrives as an int, and any nonzero value counts as true.
                    if (0 != data.readInt()) {
                        formatFlag = 1;
                    } else {
                        formatFlag = 0;
                    }

                    FrameBuffer info = this.getMediaInfo(formatFlag != 0);
                    reply.writeNoException();
                    if (info != null) {
                        reply.writeInt(1);
                        info.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    this.release();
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

        private static class Proxy implements DemandPlayerWrapper {
            /**
             * Shared by every Proxy instance of this interface, set only through
             * Stub.setDefaultImpl, and consulted only when transact returns false.
             */
            public static DemandPlayerWrapper defaultImpl;

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public IDemandPlayerBehaviourWrapper getPlayer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IDemandPlayerBehaviourWrapper result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // transact returns false when the remote side does not handle the code; only
                    // then, and only if a default exists, is the call served locally instead.
                    boolean transacted = this.remote.transact(1, data, reply, 0);
                    if (!transacted && Stub.getDefaultImpl() != null) {
                        result = Stub.getDefaultImpl().getPlayer();
                        return result;
                    }

                    // readException rethrows an exception the remote side recorded; it must run
                    // before reading the result because the status sits at the front of the reply.
                    reply.readException();
                    result = IDemandPlayerBehaviourWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public void setSurface(Surface surface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Same presence marker the Stub expects in case 2; flags 0 because the surface
                    // is an argument, not a return value.
                    if (surface != null) {
                        data.writeInt(1);
                        surface.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    boolean transacted = this.remote.transact(2, data, reply, 0);
                    if (transacted || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().setSurface(surface);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public Bitmap getCurrentFrame() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bitmap result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    boolean transacted = this.remote.transact(3, data, reply, 0);
                    if (transacted || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // A 0 marker means the remote returned null; any other value means a
                        // Bitmap follows in the reply.
                        if (0 != reply.readInt()) {
                            Bitmap frame = Bitmap.CREATOR.createFromParcel(reply);
                            return frame;
                        }

                        result = null;
                        return result;
                    }

                    result = Stub.getDefaultImpl().getCurrentFrame();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public FrameBuffer getMediaInfo(boolean format) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                FrameBuffer result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    byte formatFlag;
                    // Encoded as 1 or 0 to match the Stub, which treats any nonzero int as true.
                    if (format) {
                        formatFlag = 1;
                    } else {
                        formatFlag = 0;
                    }

                    data.writeInt(formatFlag);
                    boolean transacted = this.remote.transact(4, data, reply, 0);
                    if (transacted || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (0 != reply.readInt()) {
                            FrameBuffer info = FrameBuffer.CREATOR.createFromParcel(reply);
                            return info;
                        }

                        result = null;
                        return result;
                    }

                    result = Stub.getDefaultImpl().getMediaInfo(format);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Carries only the token; flags 0 makes the call wait for the reply, so an exception
             * thrown remotely by start surfaces here through readException.
             */
            public void start() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    boolean transacted = this.remote.transact(5, data, reply, 0);
                    if (transacted || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().start();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void pause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    boolean transacted = this.remote.transact(6, data, reply, 0);
                    if (transacted || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().pause();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void release() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    boolean transacted = this.remote.transact(7, data, reply, 0);
                    if (transacted || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    Stub.getDefaultImpl().release();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Returns the same string as DESCRIPTOR.
             */
            public String getInterfaceDescriptor() {
                return "com.bytedance.gmvideoplayer.player.multiprocess.IDemandPlayerWrapper";
            }
        }
    }

    /**
     * Every method does nothing or returns null, and asBinder returns null; installed through
     * setDefaultImpl, it makes calls the remote does not handle quietly yield null or nothing.
     */
    class DefaultImpl implements DemandPlayerWrapper {

        public IDemandPlayerBehaviourWrapper getPlayer() throws RemoteException {
            return null;
        }

        public void setSurface(Surface surface) throws RemoteException {
        }

        public Bitmap getCurrentFrame() throws RemoteException {
            return null;
        }

        public FrameBuffer getMediaInfo(boolean format) throws RemoteException {
            return null;
        }

        public void start() throws RemoteException {
        }

        public void pause() throws RemoteException {
        }

        public void release() throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
