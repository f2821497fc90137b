package com.solredex.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int bg_theme_blue = 0x7f060000;
        public static int bg_theme_gold = 0x7f060001;
        public static int bg_theme_green = 0x7f060002;
        public static int bg_theme_mono = 0x7f060003;
        public static int bg_theme_orange = 0x7f060004;
        public static int bg_theme_pink = 0x7f060005;
        public static int bg_theme_purple = 0x7f060006;
        public static int bg_theme_red = 0x7f060007;
        public static int bg_theme_silver = 0x7f060008;
        public static int ic_launcher_background = 0x7f06001e;
        public static int ic_launcher_badge = 0x7f06001f;
        public static int ic_launcher_fg_blue = 0x7f060020;
        public static int ic_launcher_fg_gold = 0x7f060021;
        public static int ic_launcher_fg_green = 0x7f060022;
        public static int ic_launcher_fg_mono = 0x7f060023;
        public static int ic_launcher_fg_orange = 0x7f060024;
        public static int ic_launcher_fg_pink = 0x7f060025;
        public static int ic_launcher_fg_purple = 0x7f060026;
        public static int ic_launcher_fg_red = 0x7f060027;
        public static int ic_launcher_fg_silver = 0x7f060028;
        public static int ic_launcher_foreground = 0x7f060029;
        public static int trading_gate_icon = 0x7f060039;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_blue = 0x7f0a0001;
        public static int ic_launcher_gold = 0x7f0a0002;
        public static int ic_launcher_green = 0x7f0a0003;
        public static int ic_launcher_mono = 0x7f0a0004;
        public static int ic_launcher_orange = 0x7f0a0005;
        public static int ic_launcher_pink = 0x7f0a0006;
        public static int ic_launcher_purple = 0x7f0a0007;
        public static int ic_launcher_red = 0x7f0a0008;
        public static int ic_launcher_round = 0x7f0a0009;
        public static int ic_launcher_round_blue = 0x7f0a000a;
        public static int ic_launcher_round_gold = 0x7f0a000b;
        public static int ic_launcher_round_green = 0x7f0a000c;
        public static int ic_launcher_round_mono = 0x7f0a000d;
        public static int ic_launcher_round_orange = 0x7f0a000e;
        public static int ic_launcher_round_pink = 0x7f0a000f;
        public static int ic_launcher_round_purple = 0x7f0a0010;
        public static int ic_launcher_round_red = 0x7f0a0011;
        public static int ic_launcher_round_silver = 0x7f0a0012;
        public static int ic_launcher_silver = 0x7f0a0013;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_description = 0x7f0c0000;
        public static int app_name = 0x7f0c0003;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0000;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f0f0000;

        private xml() {
        }
    }
}
