package com.privotix.unityplugin.firebase;

public final class R {
    private R() { }

    public static final class string {
        public static int google_games_app_id = 0x7f1000fe;

        private string() { }
    }
}
