/*
 * Lets the main process drive the preload manager in the player process over a binder. Proxy
 * writes the interface token and the arguments in a fixed order, then waits for the reply.
 * PreloadServiceStub.onTransact checks the token, reads the arguments back in that order and calls
 * its own method, then writes the exception header followed by any result. The listener given to
 * setCallback crosses as a binder, so the player process can report back to it later.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.bytedance.gmvideoplayer.player.base.preload.PreloadConfig;

/**
 * Binder contract of the preload manager in the player process (IPlayerService.getMediaCache):
 * preload hands it the config, setCallback starts the preload of a url and reports to the
 * listener, getPreloadInfo gives the cached path, release clears the cache.
 */
public interface IPreloadService extends IInterface {

    void preload(PreloadConfig config);
    void setCallback(String url, PreloadListenerWrapper callback);
    String getPreloadInfo(String url);
    float getProgress(String url);
    void release();

    abstract class PreloadServiceStub extends Binder implements IPreloadService {

        /**
         * The proxy's token, enforceInterface and queryLocalInterface all compare this exact
         * string, so the peer in the other process must use the same one.
         */
        private static final String DESCRIPTOR = "com.bytedance.gmvideoplayer.player.multiprocess.IPreloadService";

        /**
         * Codes must match on both ends. Each needs its own case in onTransact, because unknown
         * codes fall to the default branch.
         */
        static final int TRANSACTION_preload = 1;
        static final int TRANSACTION_setCallback = 2;
        static final int TRANSACTION_getPreloadInfo = 3;
        static final int TRANSACTION_getProgress = 4;
        static final int TRANSACTION_release = 5;

        public PreloadServiceStub() {
            // Registers the stub, so that a caller in the same process gets it back from
            // asInterface without a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a stub of this process is used directly, any other binder
         * through a proxy.
         */
        public static IPreloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPreloadService) {
                return (IPreloadService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The descriptor query carries no token, so it is answered without
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_preload:
                    // Each case checks the token itself before reading, and enforceInterface
                    // throws on a mismatch.
                    data.enforceInterface(DESCRIPTOR);
                    // A leading 0 stands for a null config.
                    preload(data.readInt() != 0 ? PreloadConfig.CREATOR.createFromParcel(data) : null);
                    // Even calls without a result write the exception header, because Proxy.call
                    // always reads it.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String url = data.readString();
                    setCallback(url, PreloadListenerWrapper.PreloadListenerWrapperStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPreloadInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String path = getPreloadInfo(data.readString());
                    reply.writeNoException();
                    // The path follows the header. A null path is written as a null string, and
                    // the proxy's readString gives null back.
                    reply.writeString(path);
                    return true;
                }
                case TRANSACTION_getProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    float progress = getProgress(data.readString());
                    reply.writeNoException();
                    reply.writeFloat(progress);
                    return true;
                }
                case TRANSACTION_release:
                    data.enforceInterface(DESCRIPTOR);
                    release();
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The player process's preload manager seen from the main process. Binder failures reach
         * the caller unchecked, as BinderCallHelper expects.
         */
        private static class Proxy implements IPreloadService {
            /**
             * Binder of the player process's stub.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel token() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Sends the call and returns its reply, after the exception header. */
            private Parcel call(int code, Parcel data) {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the call block until onTransact has filled the reply.
                    remote.transact(code, data, reply, 0);
                    // Rethrows any exception the stub side reported in the reply header.
                    reply.readException();
                    return reply;
                } catch (RemoteException e) {
                    reply.recycle();
                    // RemoteException is checked and the interface declares none, so it is wrapped
                    // in a RuntimeException. The reply is recycled here because no caller will
                    // receive it.
                    throw new RuntimeException(e);
                } catch (RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // data is recycled in every case, and the caller owns a returned reply and
                    // recycles it.
                    data.recycle();
                }
            }

            @Override
            public void preload(PreloadConfig config) {
                Parcel data = token();
                // A 1 or 0 marker goes before the config so that a null config arrives as null:
                // preload(null) sends only the token and 0.
                if (config != null) {
                    data.writeInt(1);
                    // PreloadConfig.CREATOR must read the config's fields in the order
                    // writeToParcel writes them.
                    config.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(TRANSACTION_preload, data).recycle();
            }

            @Override
            public void setCallback(String url, PreloadListenerWrapper callback) {
                Parcel data = token();
                data.writeString(url);
                // A null callback is sent as a null binder.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_setCallback, data).recycle();
            }

            @Override
            public String getPreloadInfo(String url) {
                Parcel data = token();
                data.writeString(url);
                Parcel reply = call(TRANSACTION_getPreloadInfo, data);
                String path = reply.readString();
                reply.recycle();
                return path;
            }

            @Override
            public float getProgress(String url) {
                Parcel data = token();
                data.writeString(url);
                Parcel reply = call(TRANSACTION_getProgress, data);
                float progress = reply.readFloat();
                reply.recycle();
                return progress;
            }

            @Override
            public void release() {
                call(TRANSACTION_release, token()).recycle();
            }
        }
    }
}
