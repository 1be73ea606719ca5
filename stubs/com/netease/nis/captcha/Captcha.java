/*
 * Stand-in for the NetEase captcha SDK (an AAR no registry here serves; its verification server
 * cannot be had, and the puzzle is not rebuilt). validate shows the captcha (onCaptchaShow) and
 * then gives the player's answer, which is the run's setting, the system property captcha.answer:
 * "pass" verifies (onValidate "true" with a new validate token, then the success close), "fail"
 * does not (onValidate "false", then the player closes), "error:<code>:<message>" is an error
 * shown as a tip; unset, the player closes the captcha. A captcha without an id is error 501.
 * The listener hears each on the main thread; destroy drops what is still to come.
 */
package com.netease.nis.captcha;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Captcha {
    public enum CloseType {
        USER_CLOSE, VERIFY_SUCCESS_CLOSE, TIP_CLOSE
    }

    private static final Captcha sInstance = new Captcha();
    private final Handler main = new Handler(Looper.getMainLooper());
    private CaptchaConfiguration configuration;

    public static Captcha getInstance() {
        return sInstance;
    }

    public Captcha init(CaptchaConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public void validate() {
        CaptchaConfiguration c = configuration;
        String answer = System.getProperty("captcha.answer", "");
        main.post(() -> {
            if (c != configuration || c.listener == null) {
                return;
            }
            CaptchaListener l = c.listener;
            if (c.captchaId == null || c.captchaId.isEmpty()) {
                l.onError(501, "captchaId is empty");
                l.onClose(CloseType.TIP_CLOSE);
                return;
            }
            l.onCaptchaShow();
            if (answer.equals("pass")) {
                l.onValidate("true", UUID.randomUUID().toString().replace("-", ""), "");
                l.onClose(CloseType.VERIFY_SUCCESS_CLOSE);
            } else if (answer.equals("fail")) {
                l.onValidate("false", "", "");
                l.onClose(CloseType.USER_CLOSE);
            } else if (answer.startsWith("error:")) {
                String[] error = answer.split(":", 3);
                l.onError(Integer.parseInt(error[1]), error.length > 2 ? error[2] : "");
                l.onClose(CloseType.TIP_CLOSE);
            } else {
                l.onClose(CloseType.USER_CLOSE);
            }
        });
    }

    public void destroy() {
        configuration = null;
    }
}
