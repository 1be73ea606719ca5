/*
 * Stand-in for the NetEase captcha SDK's listener (an AAR no registry here serves).
 */
package com.netease.nis.captcha;

public interface CaptchaListener {
    void onCaptchaShow();

    void onValidate(String result, String validate, String message);

    void onError(int code, String message);

    void onClose(Captcha.CloseType closeType);
}
