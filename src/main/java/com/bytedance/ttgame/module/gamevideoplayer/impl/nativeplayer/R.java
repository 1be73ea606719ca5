package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int gsdk_videoplayer_bg_fullscreen_mask_bottom;
        public static int gsdk_videoplayer_bg_fullscreen_mask_top;
        public static int gsdk_videoplayer_bg_seek_bar;
        public static int gsdk_videoplayer_bg_seek_thumb;
        public static int gsdk_videoplayer_ic_fullscreen_close;
        public static int gsdk_videoplayer_ic_fullscreen_pause;
        public static int gsdk_videoplayer_ic_fullscreen_play;
        public static int gsdk_videoplayer_ic_fullscreen_show_window;
        public static int gsdk_videoplayer_ic_loading;
        public static int gsdk_videoplayer_ic_window_close;
        public static int gsdk_videoplayer_ic_window_pause;
        public static int gsdk_videoplayer_ic_window_play;
        public static int gsdk_videoplayer_ic_window_show_fullscreen;

        static {
            gsdk_videoplayer_bg_fullscreen_mask_bottom = 0x7f0700dc;
            gsdk_videoplayer_bg_fullscreen_mask_top = 0x7f0700dd;
            gsdk_videoplayer_bg_seek_bar = 0x7f0700de;
            gsdk_videoplayer_bg_seek_thumb = 0x7f0700df;
            gsdk_videoplayer_ic_fullscreen_close = 0x7f0700e0;
            gsdk_videoplayer_ic_fullscreen_pause = 0x7f0700e1;
            gsdk_videoplayer_ic_fullscreen_play = 0x7f0700e2;
            gsdk_videoplayer_ic_fullscreen_show_window = 0x7f0700e3;
            gsdk_videoplayer_ic_loading = 0x7f0700e4;
            gsdk_videoplayer_ic_window_close = 0x7f0700e5;
            gsdk_videoplayer_ic_window_pause = 0x7f0700e6;
            gsdk_videoplayer_ic_window_play = 0x7f0700e7;
            gsdk_videoplayer_ic_window_show_fullscreen = 0x7f0700e8;
        }
    }

    public static final class id {
        private id() {
        }

        public static int iv_change_type;
        public static int iv_close;
        public static int iv_play_pause;
        public static int layout_overlay;
        public static int progress;
        public static int seek_bar;
        public static int tv_duration_time;
        public static int tv_play_time;

        static {
            iv_change_type = 0x7f080196;
            iv_close = 0x7f080197;
            iv_play_pause = 0x7f080199;
            layout_overlay = 0x7f08019b;
            progress = 0x7f0801c3;
            seek_bar = 0x7f0801e1;
            tv_duration_time = 0x7f08021a;
            tv_play_time = 0x7f08021b;
        }
    }

    public static final class layout {
        private layout() {
        }

        public static int gsdk_videoplayer_layout_floating_fullscreen;
        public static int gsdk_videoplayer_layout_floating_window;

        static {
            gsdk_videoplayer_layout_floating_fullscreen = 0x7f0b0097;
            gsdk_videoplayer_layout_floating_window = 0x7f0b0098;
        }
    }
}
