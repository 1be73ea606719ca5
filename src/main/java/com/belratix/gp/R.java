package com.belratix.gp;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int not = 2131165608;

        private drawable() {
        }
    }

    public static final class id {
        public static int progressbar_view = 2131232179;
        public static int unitySurfaceView = 2131232527;

        private id() {
        }
    }

    public static final class layout {
        public static int clear = 2131427498;
        public static int layoutmain = 2131427524;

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
        public static int app_name = 2131755177;
        public static int app_name2 = 2131755178;
        public static int com_crashlytics_android_build_id = 2131755194;
        public static int fb_login_protocol_scheme = 2131755255;
        public static int game_view_content_description = 2131755258;
        public static int google_games_client_id = 2131755263;
        public static int module_agora = 2131755320;
        public static int module_cleanmaster = 2131755321;
        public static int module_danmaku = 2131755322;
        public static int module_elva = 2131755323;
        public static int module_game_rtc = 2131755324;
        public static int module_gnasdk = 2131755325;
        public static int module_gsdk_core = 2131755326;
        public static int module_pad_ar = 2131755330;
        public static int module_pad_bd = 2131755331;
        public static int module_pad_en = 2131755332;
        public static int module_pad_es = 2131755333;
        public static int module_pad_fr = 2131755334;
        public static int module_pad_g = 2131755335;
        public static int module_pad_id = 2131755336;
        public static int module_pad_ja = 2131755337;
        public static int module_pad_kh = 2131755338;
        public static int module_pad_mm = 2131755339;
        public static int module_pad_mn = 2131755340;
        public static int module_pad_msmy = 2131755341;
        public static int module_pad_ph = 2131755342;
        public static int module_pad_pt = 2131755343;
        public static int module_pad_ru = 2131755344;
        public static int module_pad_th = 2131755345;
        public static int module_pad_tr = 2131755346;
        public static int module_pad_vi = 2131755347;
        public static int module_pad_zhcht = 2131755348;
        public static int module_qiniushortvideo = 2131755349;
        public static int module_uc = 2131755350;
        public static int module_vk = 2131755351;
        public static int module_wallpaper = 2131755352;
        public static int module_wifidetective = 2131755353;
        public static int notification_channelid = 2131755390;
        public static int push_sender_id = 2131755399;
        public static int sdk_features = 2131755402;

        private string() {
        }
    }

    public static final class style {
        public static int BaseUnityTheme = 2131820771;
        public static int MobaNoTransparent = 2131820788;
        public static int MobaTransparent = 2131820789;
        public static int UnityThemeSelector = 2131821075;
        public static int gsdk_voice_TranslucentStyle = 2131821302;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951617;
        public static int video_wallpaper = 2131951630;

        private xml() {
        }
    }
}
