package com.privotix.sdk.captcha;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by CaptchaManager: hands the manager's callback to CaptchaHelper, which passes it the
 * captcha's events from CaptchaActivity.
 */
public class CaptchaService extends Service {

    private final ICaptchaInterface.Stub mBinder = new ICaptchaInterface.Stub() {
        @Override
        public void setCallbackInterface(ICallbackInterface callbackInterface) {
            CaptchaHelper.getInstance().init(callbackInterface);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
