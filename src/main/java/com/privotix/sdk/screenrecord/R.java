package com.privotix.sdk.screenrecord;

public final class R {
    private R() {}


    public static final class id {
        public static int main = 0x7f08052d;

        private id() {}
    }

    public static final class layout {
        public static int activity_captcha = 0x7f0b001c;

        private layout() {}
    }

}
