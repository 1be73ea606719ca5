package com.weltara.sdk.wallpaper;

public final class R {
    private R() {
    }

    public final static class mipmap {
        private mipmap() {
        }

        public static int app_icon = 0x7f0d0000;
    }

    public final static class string {
        private string() {
        }

        public static int app_name = 0x7f0f0095;
        public static int module_wallpaper = 0x7f0f00ec;
    }

    public final static class xml {
        private xml() {
        }

        public static int file_paths = 0x7f120001;
        public static int video_wallpaper = 0x7f120006;
    }

}
