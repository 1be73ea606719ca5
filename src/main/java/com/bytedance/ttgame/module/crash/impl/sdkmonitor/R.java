package com.bytedance.ttgame.module.crash.impl.sdkmonitor;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131689621;

        private string() {
        }
    }
}
