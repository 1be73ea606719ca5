/*
 * A process-wide singleton that turns the options from CaptchaActivity into a captcha
 * configuration and starts validation. Its listener relays each captcha event (show, validate,
 * error, close) to the ICallbackInterface stored by init. Because that callback may be a binder
 * proxy, a RemoteException from any relay is rethrown unchecked. Events that arrive before init
 * has stored a callback are dropped. destroy releases the captcha that the latest showCaptcha
 * created.
 */
package com.privotix.sdk.captcha;

import android.app.Activity;
import android.os.RemoteException;

import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;
import com.netease.nis.captcha.CaptchaListener;

public class CaptchaHelper {
    public static String TAG = CaptchaHelper.class.getSimpleName();

    private Captcha captcha = null;

    private ICallbackInterface callbackInterface;

    /**
     * Volatile, so the double-checked lock in getInstance never hands out a partly built object.
     */
    private static volatile CaptchaHelper sInstance;

    public static CaptchaHelper getInstance() {
        if (sInstance == null) {
            synchronized (CaptchaHelper.class) {
                if (sInstance == null) {
                    sInstance = new CaptchaHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Stores the callback that every later captcha event is relayed to. A second call replaces the
     * first.
     */
    public void init(ICallbackInterface callbackInterface) {
        this.callbackInterface = callbackInterface;
    }

    public void showCaptcha(Activity activity, String captchaId, boolean hideCloseButton, boolean touchOutsideDisappear, boolean keyCodeBackEnable, boolean ipv6) {
        // The inner close button is always turned off. The remaining options come straight from
        // the caller.
        CaptchaConfiguration configuration = new CaptchaConfiguration.Builder()
                .captchaId(captchaId)
                .isShowInnerClose(false)
                .hideCloseButton(hideCloseButton)
                .touchOutsideDisappear(touchOutsideDisappear)
                .keyCodeBackEnable(keyCodeBackEnable)
                .ipv6(ipv6)
                .listener(new CaptchaListener() {
                    @Override
                    public void onCaptchaShow() {
                        if (callbackInterface != null) {
                            try {
                                callbackInterface.onCaptchaShow();
                            } catch (RemoteException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }

                    @Override
                    public void onValidate(String result, String validate, String message) {
                        if (callbackInterface != null) {
                            try {
                                callbackInterface.onValidate(result, validate, message);
                            } catch (RemoteException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callbackInterface != null) {
                            try {
                                callbackInterface.onError(code, msg);
                            } catch (RemoteException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }

                    @Override
                    public void onClose(Captcha.CloseType closeType) {
                        if (callbackInterface != null) {
                            try {
                                // The close type crosses the binder as its enum ordinal.
                                // CaptchaManager maps it back with values()[ordinal], so both
                                // sides rely on the same enum order.
                                callbackInterface.onClose(closeType.ordinal());
                            } catch (RemoteException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                })
                .build(activity);

        // init returns the captcha to use, and that return value replaces the field. validate then
        // starts the challenge.
        captcha = Captcha.getInstance();
        captcha = captcha.init(configuration);
        captcha.validate();
    }

    /**
     * Does nothing when showCaptcha has never run, because the field is still null.
     */
    public void destroy(){
        if (captcha != null) {
            captcha.destroy();
        }
    }
}
