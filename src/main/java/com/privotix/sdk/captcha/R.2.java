/*
 * Resource ids for the captcha screen's layout and one view, used by CaptchaActivity when it sets
 * its content.
 */
package com.privotix.sdk.captcha;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_captcha = 0x7f0b001c;
    }

    public static final class id {
        private id() {
        }

        public static int main = 0x7f0801ac;
    }
}
