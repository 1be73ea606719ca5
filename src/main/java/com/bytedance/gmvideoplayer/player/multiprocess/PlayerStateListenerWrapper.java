/*
 * Carries player state, progress and event callbacks across processes over Binder. The side that
 * receives callbacks extends PlayerStateListenerWrapperStub. The side that emits them wraps the
 * received binder with asInterface and calls the proxy, which writes the arguments under a
 * transaction code that onTransact decodes in the same order. Each callback is a blocking two-way
 * call whose remote exceptions are rethrown unchecked, and when the receiver does not handle a
 * code, a registered process-wide default receives the call instead.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PlayerStateListenerWrapper extends IInterface {

    /**
     * 播放状态监听
     * Playback state listen.
     * @param state 播放状态
     */
    void onState(int state);

    /**
     * 播放进度监听
     * Playback progress listen.
     */
    void onProgress(int progress, int cache);

    /**
     * 播放事件监听
     * Playback event listen.
     * @param what 事件码
     * @param extra 扩展信息
     * @param msg 事件信息
     */
    void onEvent(int what, int extra, String msg);


    abstract class PlayerStateListenerWrapperStub extends Binder implements PlayerStateListenerWrapper {

        /**
         * The descriptor text differs from the Java interface name; only equality between proxy
         * and stub matters, and both read this constant.
         */
        private static final String DESCRIPTOR = "com.bytedance.gmvideoplayer.player.multiprocess.IPlayerStateListenerWrapper";

        /**
         * Numbered in a different order from the interface methods, which is harmless as long as
         * proxy and stub share these constants.
         */
        static final int TRANSACTION_onEvent = 1;
        static final int TRANSACTION_onState = 2;
        static final int TRANSACTION_onProgress = 3;

        public PlayerStateListenerWrapperStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the stub itself for a binder from this process, a new proxy for a remote binder,
         * and null for null.
         */
        public static PlayerStateListenerWrapper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof PlayerStateListenerWrapper)
                        ? (PlayerStateListenerWrapper) iin
                        : new PlayerStateListenerWrapperProxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Reads what, extra and msg in the order the onEvent proxy writes them; swapping
                // the two ints would silently deliver extra as what.
                case TRANSACTION_onEvent:
                    data.enforceInterface(DESCRIPTOR);
                    int what = data.readInt();
                    int extra = data.readInt();
                    String msg = data.readString();
                    this.onEvent(what, extra, msg);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onState:
                    data.enforceInterface(DESCRIPTOR);
                    // The token check in each case throws SecurityException on a descriptor
                    // mismatch before the state is read.
                    int state = data.readInt();
                    this.onState(state);
                    reply.writeNoException();
                    return true;
                // progress is read before cache, matching the proxy's write order.
                case TRANSACTION_onProgress:
                    data.enforceInterface(DESCRIPTOR);
                    int progress = data.readInt();
                    int cache = data.readInt();
                    this.onProgress(progress,cache);
                    reply.writeNoException();
                    return true;

                // Unknown codes fall to Binder.onTransact, which returns false, and that false is
                // what lets a proxy fall back to its default implementation.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Accepts one registration: throws IllegalStateException if a default is already set,
         * returns false for null without storing it, and otherwise stores the implementation and
         * returns true.
         */
        public static boolean setDefaultImpl10(PlayerStateListenerWrapper impl10) {
            if (PlayerStateListenerWrapperStub.PlayerStateListenerWrapperProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl10 != null) {
                PlayerStateListenerWrapperStub.PlayerStateListenerWrapperProxy.sDefaultImpl = impl10;
                return true;
            } else {
                return false;
            }
        }


        public static PlayerStateListenerWrapper getDefaultImpl() {
            return PlayerStateListenerWrapperStub.PlayerStateListenerWrapperProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // Rethrows a checked exception without declaring it in the signature.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Rethrows the RemoteException unchanged; the declared return type lets callers use
            // throw so the catch branch ends there.
            throw (T) thrown;
        }

        private static class PlayerStateListenerWrapperProxy implements PlayerStateListenerWrapper {
            /**
             * Shared by every proxy of this interface in the process; used only when transact
             * reports a call as unhandled.
             */
            public static PlayerStateListenerWrapper sDefaultImpl;
            private IBinder mRemote;

            PlayerStateListenerWrapperProxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            //Interface字符串描述
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }


            @Override
            public void onState(int state) {
                // Parcels obtained here are recycled in finally whether the call returns, falls
                // back or throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    boolean _status = this.mRemote.transact(TRANSACTION_onState, _data, _reply, 0);
                    // A false status means the receiver did not handle onState; the call then goes
                    // to the default if one is registered, and otherwise readException surfaces
                    // any exception the receiver reported.
                    if (_status || getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    getDefaultImpl().onState(state);
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onProgress(int progress, int cache) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(progress);
                    _data.writeInt(cache);
                    // With flags 0 the emitter blocks until the receiver's onProgress returns, so
                    // a slow receiver delays every progress report.
                    boolean _status = this.mRemote.transact(TRANSACTION_onProgress, _data, _reply, 0);
                    if (_status || getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    getDefaultImpl().onProgress(progress,cache);
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onEvent(int what, int extra, String msg) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeInt(extra);
                    // A null msg is allowed: Parcel carries null through writeString, and
                    // readString on the stub side returns null.
                    _data.writeString(msg);

                    boolean _status = this.mRemote.transact(TRANSACTION_onEvent, _data, _reply, 0);
                    if (_status || getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    getDefaultImpl().onEvent(what,extra,msg);
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }

    /**
     * No-op listener whose asBinder returns null, so it has no binder to send across processes.
     */
    class PlayerStateListenerWrapperDefault implements PlayerStateListenerWrapper{

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onState(int state) {

        }

        @Override
        public void onProgress(int progress, int cache) {

        }

        @Override
        public void onEvent(int what, int extra, String msg) {

        }
    }
}
