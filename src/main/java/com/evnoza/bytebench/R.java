package com.evnoza.bytebench;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int coordinatorLayoutStyle = 0x7f0300c4;
        public static int font = 0x7f0300e6;
        public static int fontProviderAuthority = 0x7f0300e8;
        public static int fontProviderCerts = 0x7f0300e9;
        public static int fontProviderFetchStrategy = 0x7f0300ea;
        public static int fontProviderFetchTimeout = 0x7f0300eb;
        public static int fontProviderPackage = 0x7f0300ec;
        public static int fontProviderQuery = 0x7f0300ed;
        public static int fontStyle = 0x7f0300ef;
        public static int fontWeight = 0x7f0300f1;
        public static int keylines = 0x7f030103;
        public static int layout_anchor = 0x7f030108;
        public static int layout_anchorGravity = 0x7f030109;
        public static int layout_behavior = 0x7f03010a;
        public static int layout_dodgeInsetEdges = 0x7f03010b;
        public static int layout_insetEdge = 0x7f03010c;
        public static int layout_keyline = 0x7f03010d;
        public static int statusBarBackground = 0x7f030156;

        private attr() {
        }
    }

    public static final class bool {
        public static int abc_action_bar_embed_tabs = 0x7f040000;

        private bool() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 0x7f05008e;
        public static int notification_icon_bg_color = 0x7f05008f;
        public static int notification_material_background_media_default_color = 0x7f050090;
        public static int primary_text_default_material_dark = 0x7f050095;
        public static int ripple_material_light = 0x7f05009a;
        public static int secondary_text_default_material_dark = 0x7f05009b;
        public static int secondary_text_default_material_light = 0x7f05009c;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0x7f06006f;
        public static int compat_button_inset_vertical_material = 0x7f060070;
        public static int compat_button_padding_horizontal_material = 0x7f060071;
        public static int compat_button_padding_vertical_material = 0x7f060072;
        public static int compat_control_corner_material = 0x7f060073;
        public static int notification_action_icon_size = 0x7f060091;
        public static int notification_action_text_size = 0x7f060092;
        public static int notification_big_circle_margin = 0x7f060093;
        public static int notification_content_margin_start = 0x7f060094;
        public static int notification_large_icon_height = 0x7f060095;
        public static int notification_large_icon_width = 0x7f060096;
        public static int notification_main_column_padding_top = 0x7f060097;
        public static int notification_media_narrow_margin = 0x7f060098;
        public static int notification_right_icon_size = 0x7f060099;
        public static int notification_right_side_padding_top = 0x7f06009a;
        public static int notification_small_icon_background_padding = 0x7f06009b;
        public static int notification_small_icon_size_as_large = 0x7f06009c;
        public static int notification_subtext_size = 0x7f06009d;
        public static int notification_top_pad = 0x7f06009e;
        public static int notification_top_pad_large_text = 0x7f06009f;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 0x7f07010d;
        public static int notification_bg = 0x7f07010e;
        public static int notification_bg_low = 0x7f07010f;
        public static int notification_bg_low_normal = 0x7f070110;
        public static int notification_bg_low_pressed = 0x7f070111;
        public static int notification_bg_normal = 0x7f070112;
        public static int notification_bg_normal_pressed = 0x7f070113;
        public static int notification_icon_background = 0x7f070114;
        public static int notification_template_icon_bg = 0x7f070115;
        public static int notification_template_icon_low_bg = 0x7f070116;
        public static int notification_tile_bg = 0x7f070117;
        public static int notify_panel_notification_icon_bg = 0x7f070118;

        private drawable() {
        }
    }

    public static final class id {
        public static int action0 = 0x7f080027;
        public static int action_container = 0x7f08002f;
        public static int action_divider = 0x7f080032;
        public static int action_image = 0x7f080034;
        public static int action_text = 0x7f08003a;
        public static int actions = 0x7f08003b;
        public static int async = 0x7f080139;
        public static int blocking = 0x7f08013d;
        public static int bottom = 0x7f08013f;
        public static int cancel_action = 0x7f08014d;
        public static int chronometer = 0x7f080154;
        public static int end = 0x7f080173;
        public static int end_padder = 0x7f080174;
        public static int forever = 0x7f08017f;
        public static int icon = 0x7f080186;
        public static int icon_group = 0x7f080187;
        public static int info = 0x7f080192;
        public static int italic = 0x7f080194;
        public static int left = 0x7f08019c;
        public static int line1 = 0x7f08019e;
        public static int line3 = 0x7f08019f;
        public static int media_actions = 0x7f0801ad;
        public static int none = 0x7f0801b4;
        public static int normal = 0x7f0801b5;
        public static int notification_background = 0x7f0801b6;
        public static int notification_main_column = 0x7f0801b7;
        public static int notification_main_column_container = 0x7f0801b8;
        public static int right = 0x7f0801cc;
        public static int right_icon = 0x7f0801cd;
        public static int right_side = 0x7f0801ce;
        public static int start = 0x7f0801f2;
        public static int status_bar_latest_event_content = 0x7f0801f3;
        public static int tag_transition_group = 0x7f080201;
        public static int text = 0x7f080205;
        public static int text2 = 0x7f080206;
        public static int time = 0x7f080209;
        public static int title = 0x7f08020b;
        public static int top = 0x7f08020e;

        private id() {
        }
    }

    public static final class integer {
        public static int cancel_button_image_alpha = 0x7f090002;
        public static int status_bar_notification_info_maxnum = 0x7f090005;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 0x7f0b00a9;
        public static int notification_action_tombstone = 0x7f0b00aa;
        public static int notification_media_action = 0x7f0b00ab;
        public static int notification_media_cancel_action = 0x7f0b00ac;
        public static int notification_template_big_media = 0x7f0b00ad;
        public static int notification_template_big_media_custom = 0x7f0b00ae;
        public static int notification_template_big_media_narrow = 0x7f0b00af;
        public static int notification_template_big_media_narrow_custom = 0x7f0b00b0;
        public static int notification_template_custom_big = 0x7f0b00b1;
        public static int notification_template_icon_group = 0x7f0b00b2;
        public static int notification_template_lines_media = 0x7f0b00b3;
        public static int notification_template_media = 0x7f0b00b4;
        public static int notification_template_media_custom = 0x7f0b00b5;
        public static int notification_template_part_chronometer = 0x7f0b00b6;
        public static int notification_template_part_time = 0x7f0b00b7;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 0x7f0f00f8;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 0x7f1000f8;
        public static int TextAppearance_Compat_Notification_Info = 0x7f1000f9;
        public static int TextAppearance_Compat_Notification_Info_Media = 0x7f1000fa;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f1000fb;
        public static int TextAppearance_Compat_Notification_Line2_Media = 0x7f1000fc;
        public static int TextAppearance_Compat_Notification_Media = 0x7f1000fd;
        public static int TextAppearance_Compat_Notification_Time = 0x7f1000fe;
        public static int TextAppearance_Compat_Notification_Time_Media = 0x7f1000ff;
        public static int TextAppearance_Compat_Notification_Title = 0x7f100100;
        public static int TextAppearance_Compat_Notification_Title_Media = 0x7f100101;
        public static int Widget_Compat_NotificationActionContainer = 0x7f100176;
        public static int Widget_Compat_NotificationActionText = 0x7f100177;
        public static int Widget_Support_CoordinatorLayout = 0x7f10017a;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = {2130903299, 2130903382};
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0x00000000;
        public static int[] CoordinatorLayout_Layout = {16842931, 2130903304, 2130903305, 2130903306,
                2130903307, 2130903308, 2130903309};
        public static int CoordinatorLayout_Layout_layout_anchor = 0x00000001;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 0x00000002;
        public static int CoordinatorLayout_Layout_layout_behavior = 0x00000003;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x00000004;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 0x00000005;
        public static int CoordinatorLayout_Layout_layout_keyline = 0x00000006;
        public static int CoordinatorLayout_keylines = 0x00000000;
        public static int CoordinatorLayout_statusBarBackground = 0x00000001;
        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903270,
                2130903279, 2130903280, 2130903281, 2130903434};
        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000002;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000003;
        public static int FontFamily_fontProviderPackage = 0x00000004;
        public static int FontFamily_fontProviderQuery = 0x00000005;
        public static int FontFamily_fontProviderSystemFontFamily = 0x00000006;
        public static int[] FontFamily = {2130903272, 2130903273, 2130903274, 2130903275, 2130903276,
                2130903277, 2130903278};

        private styleable() {
        }
    }
}
