package com.privotix.sdk.firebasemessaging;

public final class R {
    private R() {}

    public static final class drawable {
        public static int not = 0x7f0701a8;

        private drawable() {}
    }
}
