/*
 * Stand-in for the NetEase captcha SDK's configuration (an AAR no registry here serves): the
 * captcha id, the listener, and the dialog's settings (kept; the stand-in shows no dialog).
 */
package com.netease.nis.captcha;

import android.content.Context;

public final class CaptchaConfiguration {
    final String captchaId;
    final CaptchaListener listener;

    private CaptchaConfiguration(Builder b) {
        captchaId = b.captchaId;
        listener = b.listener;
    }

    public static final class Builder {
        private String captchaId;
        private CaptchaListener listener;
        private boolean showInnerClose;
        private boolean hideCloseButton;
        private boolean touchOutsideDisappear;
        private boolean keyCodeBackEnable;
        private boolean ipv6;

        public Builder captchaId(String id) {
            captchaId = id;
            return this;
        }

        public Builder isShowInnerClose(boolean show) {
            showInnerClose = show;
            return this;
        }

        public Builder hideCloseButton(boolean hide) {
            hideCloseButton = hide;
            return this;
        }

        public Builder touchOutsideDisappear(boolean disappear) {
            touchOutsideDisappear = disappear;
            return this;
        }

        public Builder keyCodeBackEnable(boolean enable) {
            keyCodeBackEnable = enable;
            return this;
        }

        public Builder ipv6(boolean use) {
            ipv6 = use;
            return this;
        }

        public Builder listener(CaptchaListener l) {
            listener = l;
            return this;
        }

        public CaptchaConfiguration build(Context context) {
            return new CaptchaConfiguration(this);
        }
    }
}
