/*
 * Stand-in for the receiving end of CaptchaManager's native callbacks, the game's native library
 * (absent here): a Robolectric shadow, registered in robolectric.properties for the tests and the
 * start, that prints each callback on one line, "captcha <callback> [...]".
 */
package com.privotix.sdk.captcha;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CaptchaManager.class, isInAndroidSdk = false)
public class ShadowCaptchaManager {

    @Implementation
    protected static void onCaptchaValidate(String result, String validate, String message) {
        System.out.println("captcha onCaptchaValidate " + result + " " + validate + " " + message);
    }

    @Implementation
    protected static void onCaptchaError(int code, String msg) {
        System.out.println("captcha onCaptchaError " + code + " " + msg);
    }

    @Implementation
    protected static void onCaptchaClose(int closeType) {
        System.out.println("captcha onCaptchaClose " + closeType);
    }

    @Implementation
    protected static void onCaptchaCaptchaShow() {
        System.out.println("captcha onCaptchaCaptchaShow");
    }
}
