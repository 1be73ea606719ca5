package com.privotix.unityplugin;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int fade_in = 2130772013;
        public static int fade_out = 2130772014;
        public static int fade_out_long = 2130772015;
        public static int position_animation = 2130772020;

        private anim() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131034184;
        public static int colorBlack = 2131034185;
        public static int colorPrimary = 2131034187;
        public static int colorPrimaryDark = 2131034188;
        public static int colorText = 2131034191;
        public static int colorWhite = 2131034194;
        public static int color_dialog_content = 2131034195;
        public static int color_dialog_content_prompt = 2131034196;
        public static int color_dialog_gray = 2131034197;
        public static int color_dialog_title = 2131034198;
        public static int color_type_help = 2131034199;
        public static int color_type_info = 2131034200;
        public static int color_type_success = 2131034201;
        public static int color_type_warning = 2131034202;
        public static int color_type_wrong = 2131034203;
        public static int moba_btn_two_cancel = 2131034318;
        public static int moba_btn_two_confirm = 2131034319;
        public static int moba_login_loading_accountinfo = 2131034320;
        public static int moba_login_loading_status = 2131034321;
        public static int moba_systemtip_cancel_color = 2131034322;
        public static int moba_systemtip_confirm_color = 2131034323;
        public static int moba_systemtip_content_color = 2131034324;
        public static int moba_systemtip_title_color = 2131034325;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099730;
        public static int activity_vertical_margin = 2131099731;
        public static int moba_btn_height = 2131099861;
        public static int moba_btn_two_size = 2131099862;
        public static int moba_btn_txt_size = 2131099863;
        public static int moba_btn_width = 2131099864;
        public static int moba_common_bulltin_content_size = 2131099865;
        public static int moba_common_bulltin_title_bg_size = 2131099866;
        public static int moba_common_bulltin_title_size = 2131099867;
        public static int moba_common_dialog_btn_size = 2131099868;
        public static int moba_common_dialog_content_size = 2131099869;
        public static int moba_common_dialog_title_size = 2131099870;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int moba_common_btn_blue = 2131165473;
        public static int moba_common_btn_blue_pressed = 2131165474;
        public static int moba_common_btn_gold = 2131165475;
        public static int moba_common_btn_gold_pressed = 2131165476;
        public static int moba_common_btn_selector_cancel = 2131165477;
        public static int moba_common_btn_selector_confirml = 2131165478;
        public static int nextclose = 2131165607;
        public static int webview_back = 2131165634;
        public static int webview_close = 2131165635;
        public static int webview_goahead = 2131165636;
        public static int webview_refresh = 2131165637;

        private drawable() {
        }
    }

    public static final class id {
        public static int bulltin_content_title_text = 2131231228;
        public static int custom_not_bg = 2131231554;
        public static int custom_not_content = 2131231555;
        public static int custom_not_title = 2131231556;
        public static int customerService = 2131231557;
        public static int flProgressBar = 2131231624;
        public static int imgBG = 2131231724;
        public static int imgLicense = 2131231725;
        public static int imgNetworkProblem = 2131231726;
        public static int imgProgressSideLeft = 2131231727;
        public static int imgProgressSideRight = 2131231728;
        public static int linear_layout = 2131232003;
        public static int llLicense = 2131232035;
        public static int llLoadingBottom = 2131232036;
        public static int llRealRect = 2131232037;
        public static int loginUI = 2131232042;
        public static int pbLoading = 2131232164;
        public static int progressBar = 2131232171;
        public static int tvAccountInfo = 2131232321;
        public static int tvContent = 2131232322;
        public static int tvDesc = 2131232333;
        public static int tvLicense = 2131232324;
        public static int tvLoadingInfo = 2131232325;
        public static int tvNetworkProblem = 2131232326;
        public static int tvProgress = 2131232327;
        public static int tvSpeed = 2131232329;
        public static int tvTitle = 2131232330;
        public static int viewMasking = 2131232533;
        public static int webviewPopup = 2131232546;
        public static int webview_back = 2131232547;
        public static int webview_close = 2131232548;
        public static int webview_goahead = 2131232549;
        public static int webview_refresh = 2131232551;
        public static int webview_toolbar = 2131232552;

        private id() {
        }
    }

    public static final class layout {
        public static int moba_custom_notification = 2131427540;
        public static int moba_login_builltin = 2131427541;
        public static int moba_login_builltin_force = 2131427542;
        public static int moba_login_bulltin_title = 2131427544;
        public static int moba_login_container = 2131427545;
        public static int moba_login_notification = 2131427587;
        public static int moba_popup_agreement = 2131427546;
        public static int moba_popup_systemtip = 2131427551;
        public static int moba_popup_systemtip_optional = 2131427552;
        public static int moba_webview = 2131427556;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_help = 2131558402;
        public static int ic_info = 2131558403;
        public static int ic_success = 2131558407;
        public static int ic_wrong = 2131558408;
        public static int icon_warning = 2131558409;

        private mipmap() {
        }
    }

    public static final class string {
        public static int SpaceTips = 2131755008;
        public static int SpaceTipsNew = 2131755009;
        public static int action_settings = 2131755037;
        public static int button_ok = 2131755187;
        public static int desc_img = 2131755240;
        public static int loading = 2131755270;
        public static int loading_up = 2131755271;
        public static int loading_up2 = 2131755272;
        public static int mlsdk_pgs_enable = 2131755312;
        public static int moba_login_loading_accountinfo = 2131755314;
        public static int moba_login_loading_downloadinfo = 2131755315;
        public static int moba_login_loading_license_0 = 2131755316;
        public static int moba_login_loading_license_1 = 2131755317;
        public static int percent = 2131755396;
        public static int resource_unpack_finished_push = 2131755400;

        private string() {
        }
    }

    public static final class style {
        public static int InfinixResTrans = 2131820777;
        public static int color_dialog = 2131821293;
        public static int moba_btn = 2131821303;
        public static int moba_btn_cancel = 2131821304;
        public static int moba_btn_confirm = 2131821305;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths_transmission = 2131951618;
        public static int mlsdk_google_sidekick = 2131951621;

        private xml() {
        }
    }
}
