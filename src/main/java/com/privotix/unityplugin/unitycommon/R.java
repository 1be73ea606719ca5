package com.privotix.unityplugin.unitycommon;

public final class R {
    private R() {}

    public static final class xml {
        public static int file_paths = 2131951617;

        public static int mlsdk_google_sidekick = 2131951621;

        private xml() {}
    }
}
