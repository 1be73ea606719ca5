/*
 * A binder contract with one call, through which a client hands the service its ICallbackInterface
 * for captcha events. The structure matches ICallbackInterface: Stub unpacks the callback binder
 * and calls setCallbackInterface, while Proxy packs it and sends transaction 1. Default is a no-op
 * with no binder.
 */
package com.privotix.sdk.captcha;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICaptchaInterface extends IInterface {
    String DESCRIPTOR = "com.privotix.sdk.captcha.ICaptchaInterface";

    void setCallbackInterface(ICallbackInterface callbackInterface) throws RemoteException;

    abstract class Stub extends Binder implements ICaptchaInterface {
        static final int TRANSACTION_setCallbackInterface = 1;

        public Stub() {
            this.attachInterface(this, "com.privotix.sdk.captcha.ICaptchaInterface");
        }

        public static ICaptchaInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.privotix.sdk.captcha.ICaptchaInterface");
                // Inside the same process the service object is used directly, so the callback is
                // passed by reference without a parcel.
                return iin != null && iin instanceof ICaptchaInterface ? (ICaptchaInterface) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.privotix.sdk.captcha.ICaptchaInterface");
            }
            switch (code) {
                case 1598968902:
                    reply.writeString("com.privotix.sdk.captcha.ICaptchaInterface");
                    return true;
                // The same value as TRANSACTION_setCallbackInterface, the code Proxy sends.
                case 1:
                    // The received binder becomes a local object or a proxy. A null binder gives a
                    // null callback.
                    ICallbackInterface _arg0 = com.privotix.sdk.captcha.ICallbackInterface.Stub.asInterface(data.readStrongBinder());
                    this.setCallbackInterface(_arg0);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ICaptchaInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.privotix.sdk.captcha.ICaptchaInterface";
            }

            public void setCallbackInterface(ICallbackInterface callbackInterface) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.privotix.sdk.captcha.ICaptchaInterface");
                    // Writes the callback's binder so the service can call back into this process.
                    // A null callback is written as a null binder.
                    _data.writeStrongInterface(callbackInterface);
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }

    class Default implements ICaptchaInterface {
        public void setCallbackInterface(ICallbackInterface callbackInterface) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
