package com.zennotro.game.urldemo;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034713;
        public static int purple_500 = 2131034714;
        public static int purple_700 = 2131034715;
        public static int teal_200 = 2131034728;
        public static int teal_700 = 2131034729;
        public static int white = 2131034732;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165336;
        public static int ic_launcher_foreground = 2131165337;

        private drawable() {
        }
    }

    public static final class id {
        public static int webview = 2131231192;
        public static int wv_browser = 2131231201;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_browser = 2131427356;
        public static int activity_main = 2131427357;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int btn_66_Go = 2131689508;
        public static int btn_cache = 2131689509;
        public static int go = 2131689537;
        public static int links = 2131689541;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_UrlDemo = 2131755592;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
