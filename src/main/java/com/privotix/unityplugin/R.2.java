/*
 * Maps Android resource names to the integer IDs that the platform uses to look up animations,
 * colors, dimensions, drawables, view IDs, layouts, mipmaps, strings and styles. Each nested class
 * holds one resource type, so a name is read as R.<type>.<name>, for example
 * R.layout.moba_webview. Every field is a public static int that is not final, so callers read the
 * value at run time instead of having it copied into them at compile time, and any code can
 * overwrite it. The numbers must match the IDs in the packaged resources; a hand-edited value
 * makes lookups find the wrong resource or none.
 */
package com.privotix.unityplugin;

/**
 * Holder only: it is final, and the private constructors here and in each nested class mean
 * nothing is created or subclassed, so all access goes through the static fields.
 */
public final class R {

    /**
     * Animation resource IDs. Values rise with the names but are not contiguous: fade_out_long is
     * 2130772011 and position_animation is 2130772013, so no ID may be worked out from another by
     * adding an offset.
     */
    public static final class anim {
        public static int fade_in = 2130772009;
        public static int fade_out = 2130772010;
        public static int fade_out_long = 2130772011;
        public static int position_animation = 2130772013;

        /**
         * Private so the class serves only as a namespace; every nested class below uses the same
         * pattern.
         */
        private anim() {
        }
    }

    /**
     * Color resource IDs. Some names also occur under string, and the two are separate resources
     * that cannot be swapped.
     */
    public static final class color {
        public static int colorAccent = 2131034181;
        public static int colorBlack = 2131034182;
        public static int colorPrimary = 2131034183;
        public static int colorPrimaryDark = 2131034184;
        public static int colorText = 2131034185;
        public static int colorWhite = 2131034186;
        public static int color_dialog_content = 2131034187;
        public static int color_dialog_content_prompt = 2131034188;
        public static int color_dialog_gray = 2131034189;
        public static int color_dialog_title = 2131034190;
        public static int color_type_help = 2131034191;
        public static int color_type_info = 2131034192;
        public static int color_type_success = 2131034193;
        public static int color_type_warning = 2131034194;
        public static int color_type_wrong = 2131034195;
        public static int moba_btn_two_cancel = 2131034246;
        public static int moba_btn_two_confirm = 2131034247;
        /**
         * Same name as string.moba_login_loading_accountinfo, but this is 2131034248 and that one
         * is 2131689702, so using the wrong class gives a color ID where a string ID is wanted.
         */
        public static int moba_login_loading_accountinfo = 2131034248;
        public static int moba_login_loading_status = 2131034249;
        public static int moba_systemtip_cancel_color = 2131034250;
        public static int moba_systemtip_confirm_color = 2131034251;
        public static int moba_systemtip_content_color = 2131034252;
        public static int moba_systemtip_title_color = 2131034253;

        private color() {
        }
    }

    /**
     * Dimension resource IDs; each int identifies a size entry in the resources and is not itself
     * a size, so it must be resolved through the resources before use.
     */
    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int moba_btn_height = 2131099781;
        public static int moba_btn_two_size = 2131099782;
        public static int moba_btn_txt_size = 2131099783;
        public static int moba_btn_width = 2131099784;
        public static int moba_common_bulltin_content_size = 2131099785;
        public static int moba_common_bulltin_title_bg_size = 2131099786;
        public static int moba_common_bulltin_title_size = 2131099787;
        public static int moba_common_dialog_btn_size = 2131099788;
        public static int moba_common_dialog_content_size = 2131099789;
        public static int moba_common_dialog_title_size = 2131099790;

        private dimen() {
        }
    }

    /**
     * Drawable resource IDs. Several names reuse names from id, so the enclosing class alone
     * decides which resource a name points to.
     */
    public static final class drawable {
        public static int blackgrad = 2131165348;
        public static int blackscreen = 2131165349;
        public static int dialog_bg = 2131165401;
        public static int label_black = 2131165420;
        public static int logo = 2131165421;
        public static int mainbg = 2131165422;
        public static int moba_adaptborder = 2131165423;
        public static int moba_common_btn_blue = 2131165424;
        public static int moba_common_btn_blue_pressed = 2131165425;
        public static int moba_common_btn_gold = 2131165426;
        public static int moba_common_btn_gold_pressed = 2131165427;
        public static int moba_common_btn_selector_cancel = 2131165428;
        public static int moba_common_btn_selector_confirml = 2131165429;
        public static int moba_common_systemtip_title = 2131165430;
        public static int moba_common_systemtipbg = 2131165431;
        public static int moba_login_blackbotton = 2131165432;
        public static int moba_login_customer_service = 2131165433;
        public static int moba_login_license_check = 2131165434;
        public static int moba_login_loading_layerlist_progress = 2131165435;
        public static int moba_login_loading_layerlist_progressleft = 2131165436;
        public static int moba_login_loading_layerlist_progressright = 2131165437;
        public static int moba_login_loading_progressbg = 2131165438;
        public static int moba_login_loading_progressfront = 2131165439;
        public static int moba_login_masking = 2131165440;
        public static int moba_login_progressside_left = 2131165441;
        public static int moba_login_progressside_right = 2131165442;
        public static int moba_popup_announcementtitle = 2131165443;
        public static int moba_popup_arrow_left = 2131165444;
        public static int moba_popup_arrow_right = 2131165445;
        public static int moba_popup_blackbg = 2131165446;
        public static int moba_popup_systemtip_title = 2131165447;
        public static int moba_popup_systemtip_title_left = 2131165448;
        public static int moba_popup_systemtip_title_right = 2131165449;
        public static int moba_popup_systemtipbg = 2131165450;
        public static int nextclose = 2131165451;
        public static int progressbar = 2131165465;
        public static int progressbg = 2131165466;
        public static int progressfront = 2131165467;
        public static int sel_btn = 2131165470;
        public static int sel_btn_help = 2131165471;
        public static int sel_btn_info = 2131165472;
        public static int sel_btn_success = 2131165473;
        public static int sel_btn_warning = 2131165474;
        public static int sel_btn_wrong = 2131165475;
        public static int sel_def_gray = 2131165476;
        public static int sel_def_gray_left = 2131165477;
        public static int sel_def_gray_right = 2131165478;
        public static int shape_corners_bottom = 2131165479;
        public static int shape_corners_bottom_normal = 2131165480;
        public static int shape_left_bottom = 2131165481;
        public static int shape_left_bottom_normal = 2131165482;
        public static int shape_right_bottom = 2131165483;
        public static int shape_right_bottom_normal = 2131165484;
        public static int shape_top = 2131165485;
        public static int slogo = 2131165486;
        /**
         * Image for the back control; the view of the same name is id.webview_back, 2131231275
         * against this 2131165489.
         */
        public static int webview_back = 2131165489;
        public static int webview_close = 2131165490;
        public static int webview_goahead = 2131165491;
        public static int webview_refresh = 2131165492;

        private drawable() {
        }
    }

    /**
     * View IDs that identify views inside inflated layouts. Passing one where a layout or drawable
     * ID is expected finds nothing or the wrong resource, because each type has its own range of
     * values.
     */
    public static final class id {
        public static int btnForce = 2131231046;
        public static int btnLeft = 2131231047;
        public static int btnPositive = 2131231048;
        public static int btnRight = 2131231049;
        public static int bulltin_content_title_text = 2131231050;
        public static int custom_not_bg = 2131231079;
        public static int custom_not_content = 2131231080;
        public static int custom_not_title = 2131231081;
        public static int customerService = 2131231082;
        public static int extrator_parent = 2131231095;
        public static int flProgressBar = 2131231102;
        public static int imgBG = 2131231116;
        public static int imgLicense = 2131231117;
        public static int imgNetworkProblem = 2131231118;
        public static int imgProgressSideLeft = 2131231119;
        public static int imgProgressSideRight = 2131231120;
        public static int linear_layout = 2131231136;
        public static int llBtnGroup = 2131231139;
        public static int llLicense = 2131231140;
        public static int llLoadingBottom = 2131231141;
        public static int llRealRect = 2131231142;
        public static int llTop = 2131231143;
        public static int llWeb = 2131231144;
        /**
         * Same name as string.loading, but a different value (2131231145 against 2131689697); this
         * one identifies a view, not text.
         */
        public static int loading = 2131231145;
        public static int loginUI = 2131231146;
        public static int logoIv = 2131231147;
        public static int my_relative_layout_id = 2131231153;
        public static int pbLoading = 2131231167;
        public static int popup_footer_1 = 2131231169;
        public static int popup_footer_2 = 2131231170;
        public static int progressBar = 2131231172;
        /**
         * Distinct from progressBar above: 2131231172 and 2131231173 are two separate view IDs, so
         * code must use the exact spelling its layout uses.
         */
        public static int progress_bar = 2131231173;
        public static int progress_bar_label = 2131231174;
        public static int progress_number_label = 2131231177;
        public static int topLayout = 2131231247;
        public static int tvAccountInfo = 2131231249;
        public static int tvContent = 2131231250;
        public static int tvDesc = 2131231251;
        public static int tvLicense = 2131231252;
        public static int tvLoadingInfo = 2131231253;
        public static int tvNetworkProblem = 2131231254;
        public static int tvProgress = 2131231255;
        public static int tvSpeed = 2131231256;
        public static int tvTitle = 2131231257;
        public static int viewMasking = 2131231267;
        public static int webviewPopup = 2131231274;
        public static int webview_back = 2131231275;
        public static int webview_close = 2131231276;
        public static int webview_goahead = 2131231277;
        public static int webview_refresh = 2131231279;
        public static int webview_toolbar = 2131231280;

        private id() {
        }
    }

    /**
     * Layout resource IDs, the values passed when inflating a layout or setting an activity's
     * content view.
     */
    public static final class layout {
        public static int extrat_screen = 2131427478;
        public static int layout_promptdialog = 2131427481;
        public static int moba_custom_notification = 2131427483;
        public static int moba_login_builltin = 2131427484;
        public static int moba_login_builltin_force = 2131427485;
        public static int moba_login_builltin_optional = 2131427486;
        public static int moba_login_bulltin_title = 2131427487;
        public static int moba_login_container = 2131427488;
        public static int moba_login_notification = 2131427489;
        public static int moba_popup_agreement = 2131427490;
        public static int moba_popup_layout_footer_1 = 2131427491;
        public static int moba_popup_layout_footer_2 = 2131427492;
        public static int moba_popup_layout_header = 2131427493;
        public static int moba_popup_systemtip = 2131427494;
        public static int moba_popup_systemtip_optional = 2131427495;
        public static int moba_webview = 2131427496;
        public static int splash_screen = 2131427520;

        private layout() {
        }
    }

    /**
     * Mipmap resource IDs; icon_warning does not share the ic_ prefix of the other four, so it
     * must be looked up by its exact name.
     */
    public static final class mipmap {
        public static int ic_help = 2131558402;
        public static int ic_info = 2131558403;
        public static int ic_success = 2131558407;
        public static int ic_wrong = 2131558408;
        /**
         * Its value 2131558409 follows ic_wrong at 2131558408, while the others skip numbers, so
         * the order of values says nothing about related icons.
         */
        public static int icon_warning = 2131558409;

        private mipmap() {
        }
    }

    /**
     * String resource IDs; each value identifies a string entry, not the text, so reading the text
     * needs a lookup through the resources.
     */
    public static final class string {
        public static int SpaceTips = 2131689472;
        public static int SpaceTipsNew = 2131689473;
        public static int action_settings = 2131689501;
        public static int button_ok = 2131689628;
        public static int desc_img = 2131689674;
        /**
         * Text counterpart of id.loading; the shared name does not make the two values
         * interchangeable.
         */
        public static int loading = 2131689697;
        public static int loading_up = 2131689698;
        public static int loading_up2 = 2131689699;
        public static int moba_login_loading_accountinfo = 2131689702;
        public static int moba_login_loading_downloadinfo = 2131689703;
        public static int moba_login_loading_license_0 = 2131689704;
        public static int moba_login_loading_license_1 = 2131689705;
        public static int percent = 2131689711;
        public static int resource_unpack_finished_push = 2131689715;

        private string() {
        }
    }

    /**
     * Style and theme resource IDs, in a range apart from every other type here, for example
     * moba_btn is 2131755409.
     */
    public static final class style {
        public static int GumihoActivityAnimation = 2131755176;
        public static int GumihoViewRenderActivityTheme = 2131755177;
        public static int RNTranslucentTheme = 2131755190;
        public static int ViewRenderActivityNoAnimation = 2131755307;
        public static int ViewRenderActivityTheme = 2131755308;
        public static int color_dialog = 2131755400;
        public static int moba_btn = 2131755409;
        public static int moba_btn_cancel = 2131755410;
        public static int moba_btn_confirm = 2131755411;
        public static int permission_TranslucentStyle = 2131755412;

        private style() {
        }
    }

    /**
     * Blocks creating R itself, matching the nested classes.
     */
    private R() {
    }
}
