package com.privotix.sdk.facebook;

public final class R {
    private R() {}

    public static final class string {
        public static int facebook_app_id = 0x7f1000f2;
        public static int facebook_client_token = 0x7f1000f3;

        private string() {}
    }
}
