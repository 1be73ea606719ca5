/*
 * Carries player commands from the main process to a common player in the player process over a
 * binder. Proxy turns each method into a numbered transaction: it writes the interface token, then
 * the arguments in a fixed order, sends it and waits for the reply. Stub.onTransact in the player
 * process checks the token, reads the arguments back in that same order and calls its own
 * implementation of the method. Listener arguments cross as binders, so the player process can
 * call back into the main process through them later. Getters return their value in the reply,
 * after the exception header.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.bytedance.gmvideoplayer.player.base.api.PlaybackOptions;

/**
 * Binder contract through which the main process drives a common player in the player process
 * (ProcessPlayer.getCallback). Listeners travel as binders and are called back from there.
 */
public interface CommonPlayerBehaviourWrapper extends IInterface {

    void setDataSource(String url);
    void setDataSource(String url, PlaybackOptions options);
    void start();
    void pause();
    void stop();
    boolean isPlaying();
    void setVolume(float volume);
    float getVolume();
    /** index is an ordinal of Player.AspectRatio. */
    void setAspectRatio(int index);
    /** An ordinal of Player.AspectRatio, -1 for none. */
    int getAspectRatio();
    void release();
    void addStateListener(PlayerStateListenerWrapper listener);
    void removeStateListener(PlayerStateListenerWrapper listener);
    void addEventListener(PlayerEventListenerWrapper listener);
    void removeEventListener(PlayerEventListenerWrapper listener);

    abstract class Stub extends Binder implements CommonPlayerBehaviourWrapper {

        /**
         * Both ends must use this exact string: the proxy writes it as the interface token, the
         * stub's enforceInterface compares against it, and queryLocalInterface finds a local stub
         * by it.
         */
        private static final String DESCRIPTOR = "com.bytedance.gmvideoplayer.player.multiprocess.ICommonPlayerBehaviourWrapper";

        /**
         * The proxy and the stub must agree on each number. onTransact's range check assumes the
         * codes run contiguously from 1 to 15, so a new call would take 16 and the upper bound
         * there would have to move with it.
         */
        static final int TRANSACTION_setDataSource = 1;
        static final int TRANSACTION_setDataSourceWithOptions = 2;
        static final int TRANSACTION_start = 3;
        static final int TRANSACTION_pause = 4;
        static final int TRANSACTION_stop = 5;
        static final int TRANSACTION_isPlaying = 6;
        static final int TRANSACTION_setVolume = 7;
        static final int TRANSACTION_getVolume = 8;
        static final int TRANSACTION_setAspectRatio = 9;
        static final int TRANSACTION_getAspectRatio = 10;
        static final int TRANSACTION_release = 11;
        static final int TRANSACTION_addStateListener = 12;
        static final int TRANSACTION_removeStateListener = 13;
        static final int TRANSACTION_addEventListener = 14;
        static final int TRANSACTION_removeEventListener = 15;

        public Stub() {
            // Registers this stub under DESCRIPTOR, so that queryLocalInterface in the same
            // process returns the stub itself and asInterface skips the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a stub of this process is used directly, any other binder
         * through a proxy.
         */
        public static CommonPlayerBehaviourWrapper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof CommonPlayerBehaviourWrapper) {
                return (CommonPlayerBehaviourWrapper) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub itself is the binder handed to other processes.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query carries no interface token, so it is answered
            // before the token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..15 go to Binder's own handling. Only code 15 can then reach the
            // switch's default branch, which is why that branch stands for removeEventListener.
            if (code < TRANSACTION_setDataSource || code > TRANSACTION_removeEventListener) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws on a parcel whose token is not DESCRIPTOR, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_setDataSource:
                    setDataSource(data.readString());
                    break;
                case TRANSACTION_setDataSourceWithOptions: {
                    String url = data.readString();
                    // A leading 0 stands for null options.
                    setDataSource(url, data.readInt() != 0 ? PlaybackOptions.CREATOR.createFromParcel(data) : null);
                    break;
                }
                case TRANSACTION_start:
                    start();
                    break;
                case TRANSACTION_pause:
                    pause();
                    break;
                case TRANSACTION_stop:
                    stop();
                    break;
                // Calls with a result write the exception header and the value themselves, then
                // return early, skipping the shared writeNoException at the end.
                case TRANSACTION_isPlaying: {
                    boolean playing = isPlaying();
                    reply.writeNoException();
                    // A boolean travels as an int, 1 for true and 0 for false; the proxy reads any
                    // nonzero value as true.
                    reply.writeInt(playing ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setVolume:
                    setVolume(data.readFloat());
                    break;
                case TRANSACTION_getVolume: {
                    float volume = getVolume();
                    reply.writeNoException();
                    reply.writeFloat(volume);
                    return true;
                }
                case TRANSACTION_setAspectRatio:
                    // The int is passed on unchecked: 4, for example, is the ordinal of Stretch in
                    // Player.AspectRatio.
                    setAspectRatio(data.readInt());
                    break;
                case TRANSACTION_getAspectRatio: {
                    int index = getAspectRatio();
                    reply.writeNoException();
                    reply.writeInt(index);
                    return true;
                }
                case TRANSACTION_release:
                    release();
                    break;
                case TRANSACTION_addStateListener:
                    addStateListener(PlayerStateListenerWrapper.PlayerStateListenerWrapperStub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeStateListener:
                    removeStateListener(PlayerStateListenerWrapper.PlayerStateListenerWrapperStub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_addEventListener:
                    // For a null binder PlayerEventListenerWrapper.Stub.asInterface gives null,
                    // and for a remote binder it builds a new Proxy on each call. The object that
                    // addEventListener receives and the one a later removeEventListener receives
                    // are therefore different, and only their asBinder values match.
                    addEventListener(PlayerEventListenerWrapper.Stub.asInterface(data.readStrongBinder()));
                    break;
                default:
                    removeEventListener(PlayerEventListenerWrapper.Stub.asInterface(data.readStrongBinder()));
                    break;
            }
            // Calls without a result still write the exception header, because the proxy always
            // runs readException on the reply.
            reply.writeNoException();
            return true;
        }

        /**
         * The player process's side seen from the main process. Each call waits for its reply;
         * binder failures reach the caller unchecked, as BinderCallHelper expects.
         */
        private static class Proxy implements CommonPlayerBehaviourWrapper {
            /**
             * Binder of the player process's stub; every transaction goes through it.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call whose arguments writer has put after the token; returns the reply. */
            private Parcel call(int code, Parcel data) {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make transact synchronous, so it returns only after the stub's
                    // onTransact has filled reply.
                    remote.transact(code, data, reply, 0);
                    // Rethrows any exception the stub side wrote into the reply header, so remote
                    // failures surface here as local runtime exceptions.
                    reply.readException();
                    return reply;
                } catch (RemoteException e) {
                    reply.recycle();
                    // RemoteException is checked and the interface methods declare none, so it is
                    // wrapped. The reply is recycled first because no caller will ever see it.
                    throw new RuntimeException(e);
                } catch (RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // data is recycled on every path. On success the caller owns the returned
                    // reply and must recycle it, as send and the getters do.
                    data.recycle();
                }
            }

            private Parcel token() {
                Parcel data = Parcel.obtain();
                // Every outgoing parcel starts with this token, which the stub's enforceInterface
                // checks.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void send(int code, Parcel data) {
                call(code, data).recycle();
            }

            private void sendBinder(int code, IInterface listener) {
                Parcel data = token();
                // A null listener is sent as a null binder.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                send(code, data);
            }

            @Override
            public void setDataSource(String url) {
                Parcel data = token();
                data.writeString(url);
                send(TRANSACTION_setDataSource, data);
            }

            @Override
            public void setDataSource(String url, PlaybackOptions options) {
                Parcel data = token();
                data.writeString(url);
                // A 1 or 0 marker goes before the options to match the stub's readInt.
                // setDataSource(url, null) sends the token, the url and 0, and the player side
                // receives null options.
                if (options != null) {
                    data.writeInt(1);
                    // PlaybackOptions.CREATOR on the other side must read the fields in the same
                    // order that writeToParcel writes them.
                    options.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                send(TRANSACTION_setDataSourceWithOptions, data);
            }

            @Override
            public void start() {
                send(TRANSACTION_start, token());
            }

            @Override
            public void pause() {
                send(TRANSACTION_pause, token());
            }

            @Override
            public void stop() {
                send(TRANSACTION_stop, token());
            }

            @Override
            public boolean isPlaying() {
                Parcel reply = call(TRANSACTION_isPlaying, token());
                boolean playing = reply.readInt() != 0;
                reply.recycle();
                return playing;
            }

            @Override
            public void setVolume(float volume) {
                Parcel data = token();
                data.writeFloat(volume);
                send(TRANSACTION_setVolume, data);
            }

            @Override
            public float getVolume() {
                Parcel reply = call(TRANSACTION_getVolume, token());
                float volume = reply.readFloat();
                reply.recycle();
                return volume;
            }

            @Override
            public void setAspectRatio(int index) {
                Parcel data = token();
                data.writeInt(index);
                send(TRANSACTION_setAspectRatio, data);
            }

            @Override
            public int getAspectRatio() {
                Parcel reply = call(TRANSACTION_getAspectRatio, token());
                int index = reply.readInt();
                reply.recycle();
                return index;
            }

            @Override
            public void release() {
                send(TRANSACTION_release, token());
            }

            @Override
            public void addStateListener(PlayerStateListenerWrapper listener) {
                sendBinder(TRANSACTION_addStateListener, listener);
            }

            @Override
            public void removeStateListener(PlayerStateListenerWrapper listener) {
                sendBinder(TRANSACTION_removeStateListener, listener);
            }

            @Override
            public void addEventListener(PlayerEventListenerWrapper listener) {
                sendBinder(TRANSACTION_addEventListener, listener);
            }

            @Override
            public void removeEventListener(PlayerEventListenerWrapper listener) {
                sendBinder(TRANSACTION_removeEventListener, listener);
            }
        }
    }
}
