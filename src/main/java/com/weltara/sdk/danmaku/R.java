package com.weltara.sdk.danmaku;

public final class R {
    private R() {
    }

    public static final class id {
        public static int imageButtonCopy = 0x7f0803ea;
        public static int imageButtonReport = 0x7f0803eb;

        private id() {
        }
    }

    public static final class layout {
        public static int popuplayout = 0x7f0b0104;

        private layout() {
        }
    }
}
