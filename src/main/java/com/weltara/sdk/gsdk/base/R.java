package com.weltara.sdk.gsdk.base;

/**
 * Resource id class unique to each module of this project.
 */
public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int module_gsdk_core = 2131755326;

        public static int module_gsdk_screenrecord = 2131755327;

        public static int module_gsdk_secure = 2131755328;

        public static int module_gsdk_voicemessage = 2131755329;

    }
}
