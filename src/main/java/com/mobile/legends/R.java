package com.mobile.legends;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int not = 2131165452;

        private drawable() {
        }
    }

    public static final class id {
        public static int progressbar_view = 2131231178;
        public static int unitySurfaceView = 2131231263;

        private id() {
        }
    }

    public static final class layout {
        public static int clear = 2131427471;
        public static int layoutmain = 2131427482;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131558400;
        public static int app_icon_round = 2131558401;
        public static int ic_launcher_background = 2131558404;
        public static int ic_launcher_foreground = 2131558405;
        public static int ic_launcher_round_foreground = 2131558406;
        public static int not = 2131558410;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689621;
        public static int app_name2 = 2131689622;
        public static int com_crashlytics_android_build_id = 2131689630;
        public static int default_web_client_id = 2131689673;
        public static int facebook_app_id = 2131689679;
        public static int facebook_client_token = 2131689680;
        public static int fb_login_protocol_scheme = 2131689681;
        public static int firebase_database_url = 2131689683;
        public static int game_view_content_description = 2131689684;
        public static int gcm_defaultSenderId = 2131689685;
        public static int google_api_key = 2131689686;
        public static int google_app_id = 2131689687;
        public static int google_crash_reporting_api_key = 2131689688;
        public static int google_games_app_id = 2131689689;
        public static int google_storage_bucket = 2131689690;
        public static int notification_channelid = 2131689710;
        public static int project_id = 2131689713;
        public static int push_sender_id = 2131689714;

        private string() {
        }
    }

    public static final class style {
        public static int BaseUnityTheme = 2131755171;
        public static int MobaNoTransparent = 2131755178;
        public static int MobaTransparent = 2131755179;
        public static int UnityThemeSelector = 2131755305;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886081;
        public static int video_wallpaper = 2131886086;

        private xml() {
        }
    }
}
