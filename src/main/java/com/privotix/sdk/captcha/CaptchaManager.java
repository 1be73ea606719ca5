/*
 * Starts the captcha screen and receives its events through a bound CaptchaService. openCaptcha
 * takes an options map and a Java listener, while openCaptchaNative marks events to also be
 * forwarded to the native methods. Both launch paths start CaptchaActivity, drop any earlier
 * binding, bind anew and record the activity. When the service connects, a fresh
 * ICallbackInterface.Stub is registered with it. Each event then reaches the Java listener if one
 * is set, and the native side if the native flag is on. A close of the right kind unbinds again.
 */
package com.privotix.sdk.captcha;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaListener;

import java.util.HashMap;

public class CaptchaManager {
    public static String TAG = CaptchaManager.class.getSimpleName();

    /**
     * Replaced by each openCaptcha call. openCaptchaNative leaves it as it is.
     */
    private CaptchaListener _captchaListener;

    /**
     * The context that holds the current binding. Null means nothing is bound, and then
     * unbindService is a no-op.
     */
    private Activity _activity;

    private static volatile CaptchaManager sInstance;

    public static CaptchaManager getInstance() {
        if (sInstance == null) {
            synchronized (CaptchaManager.class) {
                if (sInstance == null) {
                    sInstance = new CaptchaManager();
                }
            }
        }
        return sInstance;
    }

    private boolean _isNative = false;

    /**
     * -1000 means no error has been reported since the last close. onError overwrites it, and
     * onClose reads it and resets it.
     */
    private int _errorCode = -1000;

    /**
     * A null id is sent as an empty string. Touch-outside dismissal and the back key are always
     * disabled on this path.
     */
    public void openCaptchaNative(Activity activity, String captchaId, boolean hideCloseButton, boolean ipv6) {
        Intent intent = new Intent(activity, CaptchaActivity.class);
        if (captchaId != null) {
            intent.putExtra("captchaId", captchaId);
        } else {
            intent.putExtra("captchaId", "");
        }
        intent.putExtra("hideCloseButton", hideCloseButton);
        intent.putExtra("touchOutsideDisappear", false);
        intent.putExtra("keyCodeBackEnable", false);
        intent.putExtra("ipv6", ipv6);
        activity.startActivity(intent);
        // Unbinding must happen before _activity is overwritten, so it targets the old binding. If
        // the new activity were stored first, unbindService would be called on a context that was
        // never bound. That exception would only be logged, and the earlier binding would stay
        // open.
        unbindService();
        bindNewService(activity);
        _activity = activity;
        _isNative = true;
    }

    /**
     * Map values are read by key. captchaId is passed through toString. Each boolean option is
     * applied only if its value casts to Boolean; anything else is skipped silently, and the
     * activity then uses false. A null map sends a fixed id string and no options.
     */
    public void openCaptcha(Activity activity, HashMap<String, Object> captchaData, CaptchaListener captchaListener) {
        _captchaListener = captchaListener;
        Intent intent = new Intent(activity, CaptchaActivity.class);
        if (captchaData != null) {
            if (captchaData.containsKey("captchaId")) {
                intent.putExtra("captchaId", captchaData.get("captchaId").toString());
            } else {
                intent.putExtra("captchaId", "");
            }

            if (captchaData.containsKey("isHideCloseButton")) {
                try {
                    // For example, the String "true" under this key throws ClassCastException
                    // here. The extra is then not set, and hideCloseButton becomes false.
                    boolean b = (boolean) captchaData.get("isHideCloseButton");
                    intent.putExtra("hideCloseButton", b);
                } catch (Exception exception) {

                }
            }
            if (captchaData.containsKey("touchOutsideDisappear")) {
                try {
                    boolean b = (boolean) captchaData.get("touchOutsideDisappear");
                    intent.putExtra("touchOutsideDisappear", b);
                } catch (Exception exception) {

                }
            }
            if (captchaData.containsKey("keyCodeBackEnable")) {
                try {
                    boolean b = (boolean) captchaData.get("keyCodeBackEnable");
                    intent.putExtra("keyCodeBackEnable", b);
                } catch (Exception exception) {

                }
            }
            if (captchaData.containsKey("ipv6")) {
                try {
                    boolean b = (boolean) captchaData.get("ipv6");
                    intent.putExtra("ipv6", b);
                } catch (Exception exception) {

                }
            }
        } else {
            intent.putExtra("captchaId", "YOUR_CAPTCHA_ID");
        }
        activity.startActivity(intent);
        unbindService();
        bindNewService(activity);
        _activity = activity;
        _isNative = false;
    }

    /**
     * Only drops the service binding. The captcha screen itself is not finished here.
     */
    public void closeCaptcha() {
        unbindService();
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. Every bind reuses the single
     * mServiceConnection, and a failure is only logged.
     */
    public void bindNewService(Context context) {
        try {
            Intent intent = new Intent(context, CaptchaService.class);
            context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.d(TAG, "bindNewService: " + e.toString());
        }
    }

    /**
     * _activity is cleared only on success. If unbinding throws, the field keeps its value and the
     * next call tries again.
     */
    public void unbindService() {
        if (_activity == null) return;
        try {
            _activity.unbindService(mServiceConnection);
            _activity = null;
        } catch (Exception e) {
            Log.d(TAG, "unbindService: " + e.toString());
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // Gives back the service object itself when it is in this process, otherwise a
                // proxy that sends calls over the binder.
                final ICaptchaInterface binderInterface = ICaptchaInterface.Stub.asInterface(service);
                // A new callback is registered on every connection, so a rebind after openCaptcha
                // or openCaptchaNative replaces the previous one on the service side.
                binderInterface.setCallbackInterface(new ICallbackInterface.Stub() {
                    @Override
                    public void onValidate(String result, String validate, String message) throws RemoteException {
                        Log.d(TAG, "onValidate: " + result + " " + validate + " " + message);
                        if (_captchaListener != null) {
                            _captchaListener.onValidate(result, validate, message);
                        }
                        if (_isNative) {
                            onCaptchaValidate(result, validate, message);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) throws RemoteException {
                        Log.d(TAG, "onError: " + code + " " + msg);
                        if (_captchaListener != null) {
                            _captchaListener.onError(code, msg);
                        }
                        if (_isNative) {
                            onCaptchaError(code, msg);
                        }
                        // Recorded after forwarding, so the next onClose can tell that an error
                        // came first.
                        _errorCode = code;
                    }

                    @Override
                    public void onClose(int closeType) throws RemoteException {
                        // An ordinal outside the enum's range throws
                        // ArrayIndexOutOfBoundsException here, before any listener is called.
                        Captcha.CloseType type = Captcha.CloseType.values()[closeType];
                        Log.d(TAG, "onClose: " + type);
                        if (_captchaListener != null) {
                            _captchaListener.onClose(type);
                        }
                        if (_isNative) {
                            onCaptchaClose(closeType);
                        }

                        // Success and user close always unbind. A tip close unbinds only after an
                        // error: onError with code 501 followed by onClose(TIP_CLOSE) unbinds and
                        // resets _errorCode to -1000. A tip close with no prior error keeps the
                        // binding.
                        boolean unbindService = type == Captcha.CloseType.VERIFY_SUCCESS_CLOSE || type == Captcha.CloseType.USER_CLOSE;

                        if (_errorCode != -1000) {
                            unbindService = unbindService || type == Captcha.CloseType.TIP_CLOSE;
                            _errorCode = -1000;
                        }

                        if (unbindService) {
                            unbindService();
                        }
                    }

                    @Override
                    public void onCaptchaShow() throws RemoteException {
                        if (_captchaListener != null) {
                            _captchaListener.onCaptchaShow();
                        }
                        if (_isNative) {
                            onCaptchaCaptchaShow();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    /**
     * Implemented in a native library. If that library is not loaded when the native flag is on,
     * calling them throws UnsatisfiedLinkError.
     */
    private static native void onCaptchaValidate(String result, String validate, String message);
    private static native void onCaptchaError(int code, String msg);
    private static native void onCaptchaClose(int closeType);
    private static native void onCaptchaCaptchaShow();

}
