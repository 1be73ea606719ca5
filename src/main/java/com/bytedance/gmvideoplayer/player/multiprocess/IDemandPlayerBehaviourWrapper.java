/*
 * Exposes a set of player controls (source selection, start/pause/stop, volume, seeking, looping,
 * speed and rate, timing queries and listener registration) so they can be called from another
 * process over Android Binder. A caller turns an IBinder into this interface with
 * Stub.asInterface. In the same process it gets the Stub implementation itself; otherwise it gets
 * a Proxy2 that writes each call into a Parcel, sends it under a transaction code and reads the
 * reply. On the receiving side Stub.onTransact switches on that code, checks the interface token,
 * reads the arguments in the order they were written, calls the abstract method and writes any
 * result. When the remote side does not handle a code, the proxy falls back to a static default
 * implementation that can be registered at most once through setDefaultImpl.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.bytedance.gmvideoplayer.player.base.api.PlaybackOptions;

/**
 * Binder interface through which the player's behaviour is driven across processes.
 */
public interface IDemandPlayerBehaviourWrapper extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IDemandPlayerBehaviourWrapper {
        /**
         * Interface token written first into every request and checked by enforceInterface in
         * every dispatched case except the descriptor query. Both sides must use the same string,
         * or each call is rejected before its arguments are read.
         */
        private static final String DESCRIPTOR = "com.bytedance.gmvideoplayer.player.multiprocess.IDemandPlayerBehaviourWrapper";
        /**
         * Transaction codes shared by Proxy2 when sending and onTransact when dispatching. They
         * run from 1 through 19 with no gaps, and a code alone identifies the method on the wire.
         * Renumbering one side without the other would route a call to the wrong method and
         * misread its arguments.
         */
        static final int TRANSACTION_setSource = 1;
        static final int TRANSACTION_setSourceWithConfig = 2;
        static final int TRANSACTION_setEventListener = 3;
        static final int TRANSACTION_start = 4;
        static final int TRANSACTION_pause = 5;
        static final int TRANSACTION_stop = 6;
        static final int TRANSACTION_isPlaying = 7;
        static final int TRANSACTION_setVolume = 8;
        static final int TRANSACTION_getVolume = 9;
        static final int TRANSACTION_seekTo = 10;
        static final int TRANSACTION_getCurrentPosition = 11;
        static final int TRANSACTION_release = 12;
        static final int TRANSACTION_setLooping = 13;
        static final int TRANSACTION_setSpeed = 14;
        static final int TRANSACTION_setRate = 15;
        static final int TRANSACTION_getDuration = 16;
        static final int TRANSACTION_getBufferedPosition = 17;
        static final int TRANSACTION_setProgressListener = 18;
        static final int TRANSACTION_removeProgressListener = 19;

        /**
         * Attaches this object as the local implementation for DESCRIPTOR. That is what lets
         * asInterface find it through queryLocalInterface and skip the Parcel round trip for
         * callers in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for a null binder. Gives the binder's own local object when one is attached
         * under DESCRIPTOR, so calls become direct Java calls. Otherwise wraps the binder in a new
         * Proxy2, so each call becomes a transaction.
         */
        public static IDemandPlayerBehaviourWrapper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
                return (iInterface != null && iInterface instanceof IDemandPlayerBehaviourWrapper)
                        ? (IDemandPlayerBehaviourWrapper) iInterface
                        : new Proxy2(binder);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each dispatched case reads its arguments in exactly the order Proxy2 writes them. It
            // writes writeNoException before any return value because the proxy calls
            // readException before reading that value. If an implementation call throws, this
            // method never reaches writeNoException.
            switch (code) {
                // This code is answered with DESCRIPTOR alone and without enforceInterface, so a
                // caller can learn which interface the binder speaks before sending any token.
                case 1598968902: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_setSource: {
                    // Rejects the request before reading any argument when its first entry is not
                    // the DESCRIPTOR token.
                    data.enforceInterface(DESCRIPTOR);
                    this.setSource(data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setSourceWithConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    String source = data.readString();
                    PlaybackOptions options;
                    // Nullable parcelable: a leading int 0 means null, and any non-zero int means
                    // PlaybackOptions fields follow. For example, a proxy call with null options
                    // writes only 0 after the source, so this branch yields null without reading
                    // further.
                    if (0 != data.readInt()) {
                        options = PlaybackOptions.CREATOR.createFromParcel(data);
                    } else {
                        options = null;
                    }

                    this.setSourceWithConfig(source, options);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setEventListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a binder, possibly null, and is rebuilt as an
                    // InterprocessDataSource through its own Stub.asInterface before being passed
                    // to setEventListener.
                    this.setEventListener(InterprocessDataSource.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans cross as ints: true becomes 1 and false becomes 0, and the proxy
                    // treats any non-zero value as true.
                    int playing = this.isPlaying() ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(playing);
                    return true;
                }

                case TRANSACTION_setVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    // The volume is read as a float to match the proxy's writeFloat, and no range
                    // check is applied before it reaches the implementation.
                    this.setVolume(data.readFloat());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    float volume = this.getVolume();
                    reply.writeNoException();
                    reply.writeFloat(volume);
                    return true;
                }

                case TRANSACTION_seekTo: {
                    data.enforceInterface(DESCRIPTOR);
                    // The position crosses as a 32-bit int, while getDuration and
                    // getBufferedPosition reply with doubles. Nothing here converts between them.
                    this.seekTo(data.readInt());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getCurrentPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int position = this.getCurrentPosition();
                    reply.writeNoException();
                    reply.writeInt(position);
                    return true;
                }

                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    this.release();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setLooping: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int turns looping on, so the proxy's 1 means true and its 0
                    // means false.
                    this.setLooping(0 != data.readInt());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setSpeed: {
                    data.enforceInterface(DESCRIPTOR);
                    // Speed and rate are separate codes (14 and 15), both read as doubles and
                    // passed straight through. Nothing here relates one value to the other.
                    this.setSpeed(data.readDouble());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setRate: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setRate(data.readDouble());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    // The reply layout is the exception header followed by one double, and the
                    // proxy reads them in that order.
                    double duration = this.getDuration();
                    reply.writeNoException();
                    reply.writeDouble(duration);
                    return true;
                }

                case TRANSACTION_getBufferedPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    double bufferedPosition = this.getBufferedPosition();
                    reply.writeNoException();
                    reply.writeDouble(bufferedPosition);
                    return true;
                }

                case TRANSACTION_setProgressListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The progress listener is rebuilt from its binder with
                    // PlayerStateListenerWrapperStub.asInterface, possibly from a null binder when
                    // the caller passed null.
                    this.setProgressListener(PlayerStateListenerWrapper.PlayerStateListenerWrapperStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_removeProgressListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // Removal receives an object rebuilt from the binder rather than the caller's
                    // own object. Matching it to one registered earlier is therefore left to the
                    // implementation.
                    this.removeProgressListener(PlayerStateListenerWrapper.PlayerStateListenerWrapperStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }

                default:
                    // Unknown codes go to Binder.onTransact, which handles the codes Binder itself
                    // defines and otherwise returns false. A false result is what makes the
                    // calling Proxy2 switch to the default implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Installs the fallback that every Proxy2 uses when transact returns false. Once a
         * fallback is set, any further call throws IllegalStateException, even with a null
         * argument. Before that, a null argument is ignored and the method returns false. Nothing
         * here clears a registered fallback.
         */
        public static boolean setDefaultImpl(IDemandPlayerBehaviourWrapper impl) {
            if (Proxy2.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy2.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns the registered fallback, or null when none has been set.
         */
        public static IDemandPlayerBehaviourWrapper getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        /**
         * A Stub is itself the Binder, so it returns this. Proxy2 instead returns the remote
         * binder it wraps.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side half, used when the implementation is not local to this process. Every
         * method follows one shape: obtain a request and a reply Parcel, then write the token and
         * arguments. Next, transact with flags 0, so the caller blocks until the reply arrives.
         * Use the default implementation only when transact returns false and one is registered;
         * otherwise read the exception header and then the result. Finally, recycle both parcels.
         */
        private static class Proxy2 implements IDemandPlayerBehaviourWrapper {
            /**
             * The binder that every transaction goes to. It is also what asBinder returns, so the
             * proxy can itself be written into a Parcel.
             */
            private IBinder remote;
            /**
             * Static fallback shared by all proxies and set only through Stub.setDefaultImpl.
             * While it is null, an unhandled transaction still proceeds to read the reply parcel.
             */
            public static IDemandPlayerBehaviourWrapper sDefaultImpl;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Returns the same DESCRIPTOR token that each request starts with.
             */
            public String getInterfaceDescriptor() {
                return IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR;
            }

            /**
             * Sends the source string under code 1, the value of TRANSACTION_setSource. A null
             * source is written as a null string and comes back as null from readString.
             */
            @Override
            public void setSource(String source) {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        parcel1.writeString(source);
                        // A false result from transact means the remote side did not handle the
                        // code. The call is then repeated on the default implementation if one
                        // exists, and the reply parcel is not read.
                        if (!this.remote.transact(1, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().setSource(source);
                            return;
                        }
                        // readException rethrows here an exception the remote side wrote into the
                        // reply. With no exception, it just consumes the header written by
                        // writeNoException.
                        parcel2.readException();
                        return;
                    } finally {
                        // Both parcels come from a pool and are returned in finally, including on
                        // the early return through the default implementation and when an
                        // exception escapes.
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    // Anything thrown, including a checked RemoteException from transact, is
                    // rethrown unchanged through sneakyThrow, because these interface methods
                    // declare no checked exceptions.
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Encodes options with the flag scheme onTransact expects: int 1 followed by the
             * parcelable's own fields when present, and int 0 alone when null. For example,
             * setSourceWithConfig(src, null) sends the token, src and 0.
             */
            @Override
            public void setSourceWithConfig(String source, PlaybackOptions options) {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        parcel1.writeString(source);
                        if (options != null) {
                            parcel1.writeInt(1);
                            options.writeToParcel(parcel1, 0);
                        } else {
                            parcel1.writeInt(0);
                        }
                        if (!this.remote.transact(TRANSACTION_setSourceWithConfig, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().setSourceWithConfig(source, options);
                            return;
                        }
                        parcel2.readException();
                        return;
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Sends the listener's binder rather than the object itself, or a null binder when the
             * listener is null. The remote side rebuilds a listener from it.
             */
            @Override
            public void setEventListener(InterprocessDataSource listener) {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        IBinder iBinder = null;
                        if (listener != null) {
                            iBinder = listener.asBinder();
                        }
                        parcel1.writeStrongBinder(iBinder);
                        if (!this.remote.transact(TRANSACTION_setEventListener, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().setEventListener(listener);
                            return;
                        }
                        parcel2.readException();
                        return;
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * start, pause and stop carry only the token. Each still waits for the reply, so an
             * exception raised on the remote side surfaces in the caller.
             */
            @Override
            public void start() {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        if (!this.remote.transact(TRANSACTION_start, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().start();
                            return;
                        }
                        parcel2.readException();
                        return;
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public void pause() {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        if (!this.remote.transact(TRANSACTION_pause, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().pause();
                            return;
                        }
                        parcel2.readException();
                        return;
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public void stop() {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        if (!this.remote.transact(TRANSACTION_stop, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().stop();
                            return;
                        }
                        parcel2.readException();
                        return;
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * The result starts as false and becomes true only for a non-zero reply int, mirroring
             * how onTransact encodes the boolean. With the fallback, the default implementation's
             * value is returned instead.
             */
            @Override
            public boolean isPlaying() {
                try {
                    boolean z = false;
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        if (!this.remote.transact(TRANSACTION_isPlaying, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            return IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().isPlaying();
                        }
                        parcel2.readException();
                        if (0 != parcel2.readInt()) {
                            z = true;
                        }
                        return z;
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * The float is written as is, in the position where onTransact reads it back with
             * readFloat.
             */
            @Override
            public void setVolume(float volume) {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        parcel1.writeFloat(volume);
                        if (!this.remote.transact(TRANSACTION_setVolume, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().setVolume(volume);
                            return;
                        }
                        parcel2.readException();
                        return;
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Returns the float that follows the reply header, or the default implementation's
             * value when the code was not handled.
             */
            @Override
            public float getVolume() {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        if (!this.remote.transact(TRANSACTION_getVolume, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            return IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().getVolume();
                        }
                        parcel2.readException();
                        return parcel2.readFloat();
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * The int position is written right after the token, which is the only argument
             * onTransact reads for this code.
             */
            @Override
            public void seekTo(int position) {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        parcel1.writeInt(position);
                        if (!this.remote.transact(TRANSACTION_seekTo, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().seekTo(position);
                            return;
                        }
                        parcel2.readException();
                        return;
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Reads the int position that onTransact writes after writeNoException.
             */
            @Override
            public int getCurrentPosition() {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        if (!this.remote.transact(TRANSACTION_getCurrentPosition, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            return IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().getCurrentPosition();
                        }
                        parcel2.readException();
                        return parcel2.readInt();
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * release carries only the token. It returns once the remote side has handled it,
             * unless the fallback ran instead.
             */
            @Override
            public void release() {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        if (!this.remote.transact(TRANSACTION_release, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().release();
                            return;
                        }
                        parcel2.readException();
                        return;
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * The boolean is sent as int 1 or 0 because onTransact reads it back with readInt and
             * tests for non-zero.
             */
            @Override
            public void setLooping(boolean looping) {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        parcel1.writeInt(looping ? 1 : 0);
                        if (!this.remote.transact(TRANSACTION_setLooping, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().setLooping(looping);
                            return;
                        }
                        parcel2.readException();
                        return;
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Sent as a double under code 14. onTransact reads exactly one double for this code.
             */
            @Override
            public void setSpeed(double speed) {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        parcel1.writeDouble(speed);
                        if (!this.remote.transact(TRANSACTION_setSpeed, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().setSpeed(speed);
                            return;
                        }
                        parcel2.readException();
                        return;
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Same encoding as setSpeed but under code 15, so the two values reach different
             * implementation methods.
             */
            @Override
            public void setRate(double rate) {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        parcel1.writeDouble(rate);
                        if (!this.remote.transact(TRANSACTION_setRate, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().setRate(rate);
                            return;
                        }
                        parcel2.readException();
                        return;
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Reads the double that onTransact writes after the exception header.
             */
            @Override
            public double getDuration() {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        if (!this.remote.transact(TRANSACTION_getDuration, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            return IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().getDuration();
                        }
                        parcel2.readException();
                        return parcel2.readDouble();
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Same reply layout as getDuration: header, then one double.
             */
            @Override
            public double getBufferedPosition() {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        if (!this.remote.transact(TRANSACTION_getBufferedPosition, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            return IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().getBufferedPosition();
                        }
                        parcel2.readException();
                        return parcel2.readDouble();
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Registration sends only the listener's binder, and a null listener becomes a null
             * binder.
             */
            @Override
            public void setProgressListener(PlayerStateListenerWrapper listener) {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        IBinder iBinder = null;
                        if (listener != null) {
                            iBinder = listener.asBinder();
                        }
                        parcel1.writeStrongBinder(iBinder);
                        if (!this.remote.transact(TRANSACTION_setProgressListener, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().setProgressListener(listener);
                            return;
                        }
                        parcel2.readException();
                        return;
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Uses the same binder encoding as setProgressListener. The remote side can relate it
             * to a registered listener only through what it rebuilds from that binder.
             */
            @Override
            public void removeProgressListener(PlayerStateListenerWrapper listener) {
                try {
                    Parcel parcel1 = Parcel.obtain();
                    Parcel parcel2 = Parcel.obtain();
                    try {
                        parcel1.writeInterfaceToken(IDemandPlayerBehaviourWrapper.Stub.DESCRIPTOR);
                        IBinder iBinder = null;
                        if (listener != null) {
                            iBinder = listener.asBinder();
                        }
                        parcel1.writeStrongBinder(iBinder);
                        if (!this.remote.transact(TRANSACTION_removeProgressListener, parcel1, parcel2, 0) && IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl() != null) {
                            IDemandPlayerBehaviourWrapper.Stub.getDefaultImpl().removeProgressListener(listener);
                            return;
                        }
                        parcel2.readException();
                        return;
                    } finally {
                        parcel2.recycle();
                        parcel1.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Rethrows any throwable, checked or not, without wrapping it.
             */
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to the type variable T is unchecked and erased at run time, so the
                // original throwable is thrown as is. The declared RuntimeException return type
                // only lets callers write throw sneakyThrow(...); no value is ever returned.
                throw (T) thrown;
            }
        }
    }

    /**
     * Across processes the string travels through writeString and readString, so null survives the
     * trip.
     */
    abstract void setSource(String source);

    /**
     * options may be null; across processes it is sent behind a 0 or 1 presence flag.
     */
    abstract void setSourceWithConfig(String source, PlaybackOptions options);

    /**
     * The listener may be null; across processes it is passed as a binder, not as an object.
     */
    abstract void setEventListener(InterprocessDataSource listener);

    /**
     * start, pause and stop take no arguments and return nothing; through Proxy2 each is a
     * blocking round trip.
     */
    abstract void start();

    abstract void pause();

    abstract void stop();

    /**
     * DefaultImpl answers false.
     */
    abstract boolean isPlaying();

    /**
     * No range is enforced on the volume anywhere in this interface.
     */
    abstract void setVolume(float volume);

    abstract float getVolume();

    /**
     * The position is an int, while the duration and buffered position are doubles; this interface
     * does no conversion between them.
     */
    abstract void seekTo(int position);

    abstract int getCurrentPosition();

    /**
     * Takes no arguments; through Proxy2 it is a blocking round trip like start.
     */
    abstract void release();

    /**
     * Crosses processes as int 1 or 0.
     */
    abstract void setLooping(boolean looping);

    /**
     * Sent as a double; the remote side passes it through unchanged.
     */
    abstract void setSpeed(double speed);

    /**
     * Sent as a double under its own code, separate from setSpeed.
     */
    abstract void setRate(double rate);

    /**
     * Returns a double; DefaultImpl answers 0.
     */
    abstract double getDuration();

    abstract double getBufferedPosition();

    /**
     * The listener crosses processes as a binder, or as a null binder when the listener is null.
     */
    abstract void setProgressListener(PlayerStateListenerWrapper listener);

    /**
     * Uses the same encoding as setProgressListener.
     */
    abstract void removeProgressListener(PlayerStateListenerWrapper listener);

    /**
     * No-op implementation: its void methods do nothing, its queries return false or 0, and
     * asBinder returns null. Registered through Stub.setDefaultImpl, it turns every unhandled
     * transaction into a silent no-op with those default answers.
     */
    class DefaultImpl implements IDemandPlayerBehaviourWrapper {

        @Override
        public void setSource(String source) {

        }

        @Override
        public void setSourceWithConfig(String source, PlaybackOptions options) {

        }

        @Override
        public void setEventListener(InterprocessDataSource listener) {

        }

        @Override
        public void start() {

        }

        @Override
        public void pause() {

        }

        @Override
        public void stop() {

        }

        @Override
        public boolean isPlaying() {
            // Reports not playing, so a fallback query never indicates active playback.
            return false;
        }

        @Override
        public void setVolume(float volume) {

        }

        @Override
        public float getVolume() {
            // Zero volume is the fallback answer when the remote side does not handle the code.
            return 0;
        }

        @Override
        public void seekTo(int position) {

        }

        @Override
        public int getCurrentPosition() {
            return 0;
        }

        @Override
        public void release() {

        }

        @Override
        public void setLooping(boolean looping) {

        }

        @Override
        public void setSpeed(double speed) {

        }

        @Override
        public void setRate(double rate) {

        }

        @Override
        public double getDuration() {
            return 0;
        }

        @Override
        public double getBufferedPosition() {
            return 0;
        }

        @Override
        public void setProgressListener(PlayerStateListenerWrapper listener) {

        }

        @Override
        public void removeProgressListener(PlayerStateListenerWrapper listener) {

        }

        @Override
        public IBinder asBinder() {
            // Null because this object is not backed by any binder.
            return null;
        }
    }
}
