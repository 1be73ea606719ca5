/*
 * Defines a Binder interface for setting up a player service and handing out player, preloader and
 * media-cache objects across processes, following the Android AIDL stub-and-proxy pattern. A
 * client passes an IBinder to PlayerServiceStub.asInterface. It gets the service object itself
 * when the service is in the same process, or a PlayerServiceProxy otherwise. Each proxy method
 * writes its arguments into a Parcel under a numeric transaction code. The service's onTransact
 * reads them back in the same order and calls the matching method of the concrete stub subclass.
 * Getter results travel back as binders and are rewrapped on the client, and unhandled calls fall
 * back to a process-wide default implementation when one is registered.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPlayerService extends IInterface {
    /**
     * 设置缓存目录
     * Configure cache directory
     *
     * @param path 缓存目录
     */
    void setCacheDir(String path) ;

    /**
     * Log级别
     * Log level
     */
    void setLogLevel( int level);
    /**
     * 获取播放器
     * Get a video player wrapper
     */
    CommonPlayerWrapper getPlayer(String url) ;

    /**
     * 获取预加载器
     * Get a preloader
     */
    DemandPlayerWrapper getPreloader(String url);

    /**
     * Across processes the result travels as a binder and is rewrapped on the client by
     * IPreloadService.PreloadServiceStub.asInterface.
     */
    IPreloadService getMediaCache(String url);


    /**
     * Service-side base class: a concrete service extends it and implements the five interface
     * methods, and Binder delivers incoming calls to onTransact below.
     */
    abstract class PlayerServiceStub extends Binder implements IPlayerService {

        /**
         * Written as the interface token by every proxy call and checked by every stub case, so
         * both ends must hold the identical string.
         */
        private static final String DESCRIPTOR = "com.bytedance.gmvideoplayer.player.multiprocess.IPlayerService";

        /**
         * These codes are the wire contract between proxy and stub, starting at 1, which is
         * IBinder.FIRST_CALL_TRANSACTION; changing a number on one side only routes calls to the
         * wrong method.
         */
        static final int TRANSACTION_setCacheDir = 1;
        static final int TRANSACTION_setLogLevel = 2;
        static final int TRANSACTION_getPlayer = 3;
        static final int TRANSACTION_getPreloader = 4;
        static final int TRANSACTION_getMediaCache = 5;

        /**
         * Construct the stub and attach it to the interface.
         */
        public PlayerServiceStub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in the same
            // process return it, so local callers skip Parcel marshalling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder owned by this process answers queryLocalInterface
         * with the stub, which is returned as is. A binder from another process answers null there
         * and gets a new proxy on each call.
         */
        public static IPlayerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof IPlayerService)
                        ? (IPlayerService) iin
                        : new PlayerServiceProxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case must read its arguments in exactly the order the matching proxy method
            // wrote them after the interface token.
            switch (code) {
                // Answers the standard descriptor query that getInterfaceDescriptor sends to a
                // remote binder.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setCacheDir: {
                    // Checks the token the proxy wrote with writeInterfaceToken; a different
                    // descriptor makes enforceInterface throw SecurityException before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String path = data.readString();
                    this.setCacheDir(path);
                    // The no-exception header must come before any result, because the proxy calls
                    // readException first and only then reads the binder.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLogLevel: {
                    data.enforceInterface(DESCRIPTOR);
                    int level = data.readInt();
                    this.setLogLevel(level);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPlayer: {
                    data.enforceInterface(DESCRIPTOR);
                    String fileName = data.readString();
                    CommonPlayerWrapper commonPlayerWrapper = this.getPlayer(fileName);
                    reply.writeNoException();
                    // A null wrapper is sent as a null binder; otherwise the wrapper's binder is
                    // sent so the client can call it across the process boundary.
                    reply.writeStrongBinder(commonPlayerWrapper != null ? commonPlayerWrapper.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getPreloader: {
                    data.enforceInterface(DESCRIPTOR);
                    String fileName = data.readString();
                    DemandPlayerWrapper preloadService = this.getPreloader(fileName);
                    reply.writeNoException();
                    reply.writeStrongBinder(preloadService != null ? preloadService.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getMediaCache: {
                    data.enforceInterface(DESCRIPTOR);
                    String fileName = data.readString();
                    IPreloadService preloadService = this.getMediaCache(fileName);
                    reply.writeNoException();
                    reply.writeStrongBinder(preloadService != null ? preloadService.asBinder() : null);
                    return true;
                }
                // Unrecognised codes go to Binder.onTransact, which returns false for them, so the
                // caller's transact reports the call as unhandled.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Registers the fallback used by every PlayerServiceProxy in the process. Only one
         * registration is accepted. Called with an implementation while none is set, it stores it
         * and returns true. A later call throws IllegalStateException even if its argument is
         * null. Called with null while none is set, it returns false and stores nothing.
         */
        public static boolean setDefaultImpl9(IPlayerService impl9) {
            if (PlayerServiceStub.PlayerServiceProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl9 != null) {
                PlayerServiceStub.PlayerServiceProxy.sDefaultImpl = impl9;
                return true;
            } else {
                return false;
            }
        }


        public static IPlayerService getDefaultImpl() {
            return PlayerServiceStub.PlayerServiceProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // Rethrows a checked exception without declaring it in the signature.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The generic cast is erased, so the original RemoteException is thrown unchanged; the
            // RuntimeException return type only lets callers write throw sneakyThrow(e), so the
            // compiler treats the catch branch as ending there.
            throw (T) thrown;
        }

        /**
         * Client-side implementation bound to a remote binder; every method is a blocking round
         * trip, since flags 0 asks for a two-way call.
         */
        private static class PlayerServiceProxy implements IPlayerService {
            /**
             * Shared by all proxies of this interface in the process and set only through
             * setDefaultImpl9.
             */
            public static IPlayerService sDefaultImpl;
            private IBinder mRemote;

            PlayerServiceProxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                // Returns the remote binder rather than this object, so passing it back through
                // asInterface yields a fresh proxy.
                return this.mRemote;
            }

            //Interface字符串描述
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }


            /**
             * 设置缓存目录
             * Configure cache directory
             *
             * @param path 缓存目录
             */
            @Override
            public void setCacheDir(String path) {
                // Both Parcels come from a pool and are recycled in finally on every path,
                // including early returns and exceptions, so neither may be kept past the method.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    boolean _status = this.mRemote.transact(TRANSACTION_setCacheDir, _data, _reply, 0);
                    // transact returns false when the service did not handle the code. Only then,
                    // and only if a default is registered, does the call go to the default
                    // instead. Otherwise readException rethrows any exception the service
                    // reported.
                    if (_status || getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }

                    getDefaultImpl().setCacheDir(path);
                } catch (RemoteException e) {
                    // A RemoteException, such as DeadObjectException when the service process has
                    // died, escapes unchecked because the interface methods declare no exceptions.
                    throw sneakyThrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Log级别
             * Log level
             */
            @Override
            public void setLogLevel(int level) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(level);
                    boolean _status = this.mRemote.transact(TRANSACTION_setLogLevel, _data, _reply, 0);
                    if (_status || getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }

                    getDefaultImpl().setLogLevel(level);
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * 获取播放器
             * Get a video player wrapper
             */
            @Override
            public CommonPlayerWrapper getPlayer(String url) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                CommonPlayerWrapper player = null;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    boolean _status = this.mRemote.transact(TRANSACTION_getPlayer, _data, _reply, 0);
                    if (_status || getDefaultImpl() == null) {
                        _reply.readException();
                        // Read after readException to match the stub's order of writeNoException
                        // followed by writeStrongBinder.
                        IBinder instance = _reply.readStrongBinder();
                        player = CommonPlayerWrapper.CommonPlayerWrapperStub.asInterface(instance);

                        // The return value is evaluated before finally runs, so the reply Parcel
                        // is not read after it is recycled.
                        return player;
                    }

                    return getDefaultImpl().getPlayer(url);
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * 获取预加载器
             * Get a preloader.
             */
            @Override
            public DemandPlayerWrapper getPreloader(String serviceName) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                DemandPlayerWrapper preloadService = null;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serviceName);
                    boolean _status = this.mRemote.transact(TRANSACTION_getPreloader, _data, _reply, 0);
                    if (_status || getDefaultImpl() == null) {
                        _reply.readException();
                        IBinder instance = _reply.readStrongBinder();
                        preloadService =  DemandPlayerWrapper.Stub.asInterface(instance);
                        return preloadService;
                    }

                    return getDefaultImpl().getPreloader(serviceName);
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * 获取媒体缓存服务
             * Get the media cache service.
             */
            @Override
            public IPreloadService getMediaCache(String serviceName) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IPreloadService preloadService = null;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serviceName);
                    boolean _status = this.mRemote.transact(TRANSACTION_getMediaCache, _data, _reply, 0);
                    if (_status || getDefaultImpl() == null) {
                        _reply.readException();
                        IBinder instance = _reply.readStrongBinder();
                        preloadService =  IPreloadService.PreloadServiceStub.asInterface(instance);
                        return preloadService;
                    }

                    return getDefaultImpl().getMediaCache(serviceName);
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
     * No-op implementation: the setters do nothing, the getters return null, and asBinder returns
     * null, so it has no binder to send to another process.
     */
    class PlayerServiceDefault implements IPlayerService{

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void setCacheDir(String path) {

        }

        @Override
        public void setLogLevel(int level) {

        }

        @Override
        public CommonPlayerWrapper getPlayer(String url) {
            return null;
        }

        @Override
        public DemandPlayerWrapper getPreloader(String serviceName) {
            return null;
        }

        @Override
        public IPreloadService getMediaCache(String serviceName) {
            return null;
        }
    }
}
