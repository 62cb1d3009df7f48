package com.selrivel.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f050051;
        public static int prince_banner = 0x7f05005e;
        public static int prince_icon = 0x7f05005f;
        public static int prince_kids_background = 0x7f050060;
        public static int prince_playback_intro = 0x7f050061;
        public static int replit_mark = 0x7f050062;
        public static int tv_banner = 0x7f050063;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d0001;
        public static int launcher_name = 0x7f0d0038;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0000;

        private style() {
        }
    }

    public static final class xml {
        public static int native_network_security = 0x7f100000;

        private xml() {
        }
    }
}
