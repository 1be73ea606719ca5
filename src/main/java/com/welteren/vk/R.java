package com.welteren.vk;

public final class R {
    private R() {}

    public static final class integer {
        private integer() {}

        public static int com_vk_sdk_AppId = 0x7f090005;
    }

    public static final class bool {
        private bool() {}

        public static int com_vk_sdk_init_provider_enabled = 0x7f040002;
    }

    public static final class string {
        private string() {}

        public static int vk_message_login_error = 0x7f100196;
    }
}
