/*
 * A binder contract through which captcha events are pushed from the service process back to the
 * caller. Stub receives incoming transactions, reads their arguments and invokes the matching
 * method on the implementation. Proxy does the reverse on the calling side, packing arguments into
 * a Parcel under the same transaction code and interface token. Default supplies no-op methods and
 * no binder.
 */
package com.privotix.sdk.captcha;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallbackInterface extends IInterface {
    String DESCRIPTOR = "com.privotix.sdk.captcha.ICallbackInterface";

    void onValidate(String result, String validate, String message) throws RemoteException;

    void onError(int code, String msg) throws RemoteException;

    void onClose(int closeType) throws RemoteException;

    void onCaptchaShow() throws RemoteException;

    abstract class Stub extends Binder implements ICallbackInterface {
        /**
         * Proxy sends and Stub switches on these same numbers. Both sides must share them, or
         * calls reach the wrong method.
         */
        static final int TRANSACTION_onValidate = 1;
        static final int TRANSACTION_onError = 2;
        static final int TRANSACTION_onClose = 3;
        static final int TRANSACTION_onCaptchaShow = 4;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it for
            // callers in the same process.
            this.attachInterface(this, "com.privotix.sdk.captcha.ICallbackInterface");
        }

        /**
         * Returns null for a null binder. Inside the same process it returns the local object, so
         * calls run directly without parcels. Otherwise it wraps the binder in a Proxy.
         */
        public static ICallbackInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.privotix.sdk.captcha.ICallbackInterface");
                return iin != null && iin instanceof ICallbackInterface ? (ICallbackInterface) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes from 1 to 0xFFFFFF are user calls, and enforceInterface throws
            // SecurityException unless the sender wrote this descriptor first. System codes skip
            // the check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.privotix.sdk.captcha.ICallbackInterface");
            }
            switch (code) {
                // This value equals IBinder.INTERFACE_TRANSACTION. The reply carries the
                // descriptor, so a remote side can ask which interface this binder implements.
                case 1598968902:
                    reply.writeString("com.privotix.sdk.captcha.ICallbackInterface");
                    return true;
                case TRANSACTION_onValidate:
                    // Reads the three strings in the same order Proxy.onValidate wrote them.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.onValidate(_arg0, _arg1, _arg2);
                    // Lets the caller's readException return normally. An exception from the
                    // implementation instead escapes onTransact.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError:
                    int _arg0_1 = data.readInt();
                    String _arg1_1 = data.readString();
                    this.onError(_arg0_1, _arg1_1);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onClose:
                    int _arg0_2 = data.readInt();
                    this.onClose(_arg0_2);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCaptchaShow:
                    this.onCaptchaShow();
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder, which handles its own system transactions.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The client-side form returned by asInterface for binders from another process. Every
         * call blocks until the remote method has finished.
         */
        private static class Proxy implements ICallbackInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.privotix.sdk.captcha.ICallbackInterface";
            }

            public void onValidate(String result, String validate, String message) throws RemoteException {
                // Both parcels come from the shared pool and are returned in finally, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.privotix.sdk.captcha.ICallbackInterface");
                    _data.writeString(result);
                    _data.writeString(validate);
                    _data.writeString(message);
                    // Flags 0 makes this a two-way call. readException then rethrows any exception
                    // that the remote side reported in the reply.
                    this.mRemote.transact(TRANSACTION_onValidate, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onError(int code, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.privotix.sdk.captcha.ICallbackInterface");
                    _data.writeInt(code);
                    _data.writeString(msg);
                    this.mRemote.transact(TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onClose(int closeType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.privotix.sdk.captcha.ICallbackInterface");
                    // The close type travels as the plain int ordinal that CaptchaHelper passed
                    // in.
                    _data.writeInt(closeType);
                    this.mRemote.transact(TRANSACTION_onClose, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onCaptchaShow() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.privotix.sdk.captcha.ICallbackInterface");
                    this.mRemote.transact(TRANSACTION_onCaptchaShow, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }

    /**
     * A stand-alone no-op implementation. asBinder returns null, so it cannot be sent across a
     * binder.
     */
    class Default implements ICallbackInterface {
        public void onValidate(String result, String validate, String message) throws RemoteException {
        }

        public void onError(int code, String msg) throws RemoteException {
        }

        public void onClose(int closeType) throws RemoteException {
        }

        public void onCaptchaShow() throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
