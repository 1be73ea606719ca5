package com.privotix.unityplugin.unitylauncher;

public final class R {
    private R() {}

    public static final class anim {
        public static int fade_in = 2130772013;
        public static int fade_out = 2130772014;

        private anim() {}
    }

    public static final class color {
        public static int colorAccent = 2131034184;
        public static int colorBlack = 2131034185;
        public static int colorPrimary = 2131034187;
        public static int colorPrimaryDark = 2131034188;
        public static int colorProgressText = 2131034189;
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
        public static int moba_zone_close_color = 2131034326;
        public static int moba_zone_group_txt_color = 2131034327;
        public static int moba_zone_item_id_color = 2131034328;
        public static int moba_zone_item_name_color = 2131034329;
        public static int moba_zone_skip_txt_color = 2131034330;

        private color() {}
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
        public static int moba_zone_close_size = 2131099871;
        public static int moba_zone_group_txt_size = 2131099872;
        public static int moba_zone_item_id_size = 2131099873;
        public static int moba_zone_item_name_size = 2131099874;
        public static int moba_zone_skip_txt_size = 2131099875;

        private dimen() {}
    }

    public static final class drawable {
        public static int extract_screen_logo = 2131165425;
        public static int extract_screen_mainbg = 2131165426;
        public static int extract_screen_progressbar = 2131165427;
        public static int extract_screen_progressbg = 2131165428;
        public static int extract_screen_progressfront = 2131165429;
        public static int moba_adaptborder = 2131165472;
        public static int moba_common_btn_blue = 2131165473;
        public static int moba_common_btn_blue_pressed = 2131165474;
        public static int moba_common_btn_gold = 2131165475;
        public static int moba_common_btn_gold_pressed = 2131165476;
        public static int moba_common_btn_selector_cancel = 2131165477;
        public static int moba_common_btn_selector_confirml = 2131165478;
        public static int moba_common_systemtip_title = 2131165479;
        public static int moba_common_systemtipbg = 2131165480;
        public static int moba_login_blackbotton = 2131165481;
        public static int moba_login_customer_service = 2131165482;
        public static int moba_login_license_check = 2131165483;
        public static int moba_login_loading_layerlist_progress = 2131165484;
        public static int moba_login_loading_progressbg = 2131165485;
        public static int moba_login_loading_progressfront = 2131165486;
        public static int moba_login_masking = 2131165487;
        public static int moba_login_progressside_left = 2131165488;
        public static int moba_login_progressside_right = 2131165489;
        public static int moba_popup_announcementtitle = 2131165490;
        public static int moba_popup_arrow_left = 2131165491;
        public static int moba_popup_arrow_right = 2131165492;
        public static int moba_popup_blackbg = 2131165493;
        public static int moba_popup_systemtip_title = 2131165494;
        public static int moba_popup_systemtip_title_left = 2131165495;
        public static int moba_popup_systemtip_title_right = 2131165496;
        public static int moba_popup_systemtipbg = 2131165497;
        public static int moba_popup_zone_checkbox = 2131165498;
        public static int moba_popup_zone_checkbox_bg = 2131165499;
        public static int moba_popup_zone_close_selector = 2131165500;
        public static int moba_popup_zone_group_selector = 2131165501;
        public static int moba_popup_zone_item_selector = 2131165502;
        public static int promptdialog_sel_btn = 2131165621;
        public static int promptdialog_sel_btn_help = 2131165622;
        public static int promptdialog_sel_btn_info = 2131165623;
        public static int promptdialog_sel_btn_success = 2131165624;
        public static int promptdialog_sel_btn_warning = 2131165625;
        public static int promptdialog_sel_btn_wrong = 2131165626;
        public static int splash_screen_logo = 2131165629;

        private drawable() {}
    }

    public static final class id {
        public static int btnClose = 2131231223;
        public static int btnForce = 2131231224;
        public static int btnLeft = 2131231225;
        public static int btnPositive = 2131231226;
        public static int btnRight = 2131231227;
        public static int bulltin_content_title_text = 2131231228;
        public static int customerService = 2131231557;
        public static int extrator_parent = 2131231615;
        public static int flProgressBar = 2131231624;
        public static int imgBG = 2131231724;
        public static int imgLicense = 2131231725;
        public static int imgNetworkProblem = 2131231726;
        public static int imgProgressSideLeft = 2131231727;
        public static int imgProgressSideRight = 2131231728;
        public static int imgSkipTutorial = 2131231729;
        public static int linear_layout = 2131232003;
        public static int llBtnGroup = 2131232034;
        public static int llLicense = 2131232035;
        public static int llLoadingBottom = 2131232036;
        public static int llRealRect = 2131232037;
        public static int llSkipTutorial = 2131232038;
        public static int llTop = 2131232039;
        public static int llWeb = 2131232040;
        public static int loading = 2131232041;
        public static int loginUI = 2131232042;
        public static int logoIv = 2131232043;
        public static int lvGroup = 2131232044;
        public static int my_relative_layout_id = 2131232132;
        public static int pbLoading = 2131232164;
        public static int popup_footer_1 = 2131232169;
        public static int popup_footer_2 = 2131232170;
        public static int progress_bar = 2131232174;
        public static int progress_bar_label = 2131232175;
        public static int progress_number_label = 2131232178;
        public static int rvZone = 2131232192;
        public static int topLayout = 2131232307;
        public static int tvAccountInfo = 2131232321;
        public static int tvContent = 2131232322;
        public static int tvGroupName = 2131232323;
        public static int tvLicense = 2131232324;
        public static int tvLoadingInfo = 2131232325;
        public static int tvNetworkProblem = 2131232326;
        public static int tvProgress = 2131232327;
        public static int tvSkipTutorial = 2131232328;
        public static int tvSpeed = 2131232329;
        public static int tvTitle = 2131232330;
        public static int tvZoneId = 2131232331;
        public static int tvZoneName = 2131232332;
        public static int viewMasking = 2131232533;
        public static int webviewPopup = 2131232546;

        private id() {}
    }

    public static final class layout {
        public static int extract_screen = 2131427520;

        public static int layout_promptdialog = 2131427523;

        public static int moba_login_builltin = 2131427541;
        public static int moba_login_builltin_force = 2131427542;
        public static int moba_login_builltin_optional = 2131427543;
        public static int moba_login_bulltin_title = 2131427544;
        public static int moba_login_container = 2131427545;
        public static int moba_popup_agreement = 2131427546;
        public static int moba_popup_layout_footer_1 = 2131427547;
        public static int moba_popup_layout_footer_2 = 2131427548;
        public static int moba_popup_layout_header = 2131427549;
        public static int moba_popup_layout_header_close = 2131427550;
        public static int moba_popup_systemtip = 2131427551;
        public static int moba_popup_systemtip_optional = 2131427552;
        public static int moba_popup_zoneselect = 2131427553;
        public static int moba_popup_zoneselect_group_item = 2131427554;
        public static int moba_popup_zoneselect_zone_item = 2131427555;
        public static int splash_screen = 2131427638;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_help = 2131558402;
        public static int ic_info = 2131558403;
        public static int ic_success = 2131558407;
        public static int ic_wrong = 2131558408;
        public static int icon_warning = 2131558409;

        private mipmap() {}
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
        public static int mlsdk_unitylauncher_newcoldstart_mainctrl = 2131755313;

        public static int moba_login_loading_accountinfo = 2131755314;
        public static int moba_login_loading_downloadinfo = 2131755315;
        public static int moba_login_loading_license_0 = 2131755316;
        public static int moba_login_loading_license_1 = 2131755317;
        public static int percent = 2131755396;
        public static int resource_unpack_finished_push = 2131755400;

        private string() {}
    }

    public static final class style {
        public static int color_dialog = 2131821293;

        public static int moba_btn = 2131821303;
        public static int moba_btn_cancel = 2131821304;
        public static int moba_btn_confirm = 2131821305;

        private style() {}
    }
}
