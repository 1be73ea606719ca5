package com.privotix.widget;

public final class R {
    private R() {}

    public static final class attr {
        public static int appWidgetInnerRadius = 2130903150;
        public static int appWidgetPadding     = 2130903151;
        public static int appWidgetRadius      = 2130903152;

        private attr() {}
    }

    public static final class dimen {
        public static int widget_arrow  = 2131099820;
        public static int widget_margin = 2131099821;

        private dimen() {}
    }

    public static final class drawable {
        public static int defalt_widget_bg = 2131165400;
        public static int widget_go_button = 2131165493;

        private drawable() {}
    }

    public static final class id {
        public static int appwidget_button = 2131231031;
        public static int appwidget_text   = 2131231032;
        public static int image_test       = 2131231115;

        private id() {}
    }

    public static final class layout {
        public static int promote_app_widget_large  = 2131427513;
        public static int promote_app_widget_normal = 2131427514;
        public static int promote_app_widget_small  = 2131427515;

        private layout() {}
    }

    public static final class string {
        public static int moba_widget_description = 2131689706;
        public static int moba_widget_name        = 2131689707;

        private string() {}
    }

    public static final class style {
        public static int Theme_MLBB_Brunch_AppWidgetContainer       = 2131755293;
        public static int Theme_MLBB_Brunch_AppWidgetContainerParent = 2131755294;
        public static int Widget_MLBB_Brunch_AppWidget_Container     = 2131755384;
        public static int Widget_MLBB_Brunch_AppWidget_InnerView     = 2131755385;

        private style() {}
    }

    public static final class styleable {
        public static int AppWidgetAttrs_appWidgetPadding = 0x00000001;
        public static int AppWidgetAttrs_appWidgetRadius = 0x00000002;
        public static int[] AppWidgetAttrs = new int[]{2130903150, 2130903151, 2130903152,};
        public static int AppWidgetAttrs_appWidgetInnerRadius = 0x00000000;
        private styleable() {}
    }

    public static final class xml {
        public static int promote_app_widget_info       = 2131886083;
        public static int promote_app_widget_info_large = 2131886084;
        public static int promote_app_widget_info_small = 2131886085;

        private xml() {}
    }
}
