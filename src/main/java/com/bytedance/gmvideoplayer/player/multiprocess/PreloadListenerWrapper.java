/*
 * Carries preload completion and failure callbacks across processes over Binder. The receiving
 * side extends PreloadListenerWrapperStub. The emitting side wraps the received binder with
 * asInterface and calls the proxy, which writes url first and then the remaining arguments under a
 * transaction code that onTransact decodes in the same order. Calls block until the receiver
 * returns, remote exceptions are rethrown unchecked, and unhandled codes go to a registered
 * process-wide default.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PreloadListenerWrapper extends IInterface {

    /**
     * 预加载完成回调
     * @param url 加载缓存的资源 ResourceUrl
     */
    void onPreloadComplete(String url, String path);

    /**
     * 预加载失败回调
     * @param url 加载缓存的资源 ResourceUrl
     * @param errCode 错误码
     * @param errInfo 错误信息
     */
    void onPreloadError(String url, int errCode, String errInfo);


    /**
     * Receiving-side base class: a concrete listener extends it and implements both callbacks,
     * which Binder invokes through onTransact.
     */
    abstract class PreloadListenerWrapperStub extends Binder implements  PreloadListenerWrapper {

        /**
         * Must match between proxy and stub, since each call writes it as the token and each case
         * checks it.
         */
        private static final String DESCRIPTOR = "com.bytedance.gmvideoplayer.player.multiprocess.IPreloadListenerWrapper";

        static final int TRANSACTION_onPreloadComplete = 1;
        static final int TRANSACTION_onPreloadError = 2;

        public PreloadListenerWrapperStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the stub itself for a local binder, a new proxy for a remote one, and null for
         * null.
         */
        public static PreloadListenerWrapper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof PreloadListenerWrapper)
                        ? (PreloadListenerWrapper) iin
                        : new PreloadListenerWrapperProxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // url is read before path, matching the proxy's write order; reversing either side
                // would swap the two strings without any error.
                case TRANSACTION_onPreloadComplete:
                    data.enforceInterface(DESCRIPTOR);
                    String url = data.readString();
                    String path = data.readString();
                    this.onPreloadComplete(url, path);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPreloadError:
                    data.enforceInterface(DESCRIPTOR);
                    // url was declared in the previous case, and all cases share one switch-block
                    // scope, so it is reassigned here rather than declared again. The reads follow
                    // the proxy's order of url, errCode, errInfo.
                    url = data.readString();
                    int errCode = data.readInt();
                    String errInfo = data.readString();
                    this.onPreloadError(url, errCode, errInfo);
                    reply.writeNoException();
                    return true;

                // Unknown codes return false through Binder.onTransact, which lets the proxy hand
                // the call to its default.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Accepts one registration: throws if a default already exists, returns false for null,
         * and otherwise stores the implementation and returns true.
         */
        public static boolean setDefaultImpl11(PreloadListenerWrapper impl11) {
            if (PreloadListenerWrapperStub.PreloadListenerWrapperProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl11 != null) {
                PreloadListenerWrapperStub.PreloadListenerWrapperProxy.sDefaultImpl = impl11;
                return true;
            } else {
                return false;
            }
        }


        public static PreloadListenerWrapper getDefaultImpl() {
            return PreloadListenerWrapperStub.PreloadListenerWrapperProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // Rethrows a checked exception without declaring it in the signature.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        private static class PreloadListenerWrapperProxy implements PreloadListenerWrapper {
            /**
             * Shared by all proxies of this interface in the process and consulted only when
             * transact returns false.
             */
            public static PreloadListenerWrapper sDefaultImpl;
            private IBinder mRemote;

            PreloadListenerWrapperProxy(IBinder remote) {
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
            public void onPreloadComplete(String url, String path) {
                // Both Parcels are recycled in finally on every path, so neither may be used once
                // the method ends.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    _data.writeString(path);
                    boolean _status = this.mRemote.transact(TRANSACTION_onPreloadComplete, _data, _reply, 0);
                    // A false status means the receiver did not handle the code; the default then
                    // gets the call if one is set, and otherwise readException rethrows any
                    // reported exception.
                    if (_status || getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    getDefaultImpl().onPreloadComplete(url, path);

                } catch (RemoteException e) {
                    // A RemoteException, for example from a dead receiver process, escapes
                    // unchecked because the callback methods declare no exceptions.
                    throw sneakyThrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPreloadError(String url, int errCode, String errInfo) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    _data.writeInt(errCode);
                    _data.writeString(errInfo);
                    boolean _status = this.mRemote.transact(TRANSACTION_onPreloadError, _data, _reply, 0);
                    // The same fallback rule as onPreloadComplete: the default is used only for an
                    // unhandled code, never after a handled call.
                    if (_status || getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    getDefaultImpl().onPreloadError(url, errCode, errInfo);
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
    class PreloadListenerWrapperDefault implements PreloadListenerWrapper{

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onPreloadComplete(String url, String path) {

        }

        @Override
        public void onPreloadError(String url, int errCode, String errInfo) {

        }
    }
}
