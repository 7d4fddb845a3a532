package com.qualavik.multiphotoselector;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int action_bar = 2131099675;
        public static final int bg_photo_sel = 2131099682;
        public static final int transparent = 2131100343;

        private color() {
        }
    }

    public static final class drawable {
        public static final int bg_photo_grid_selector = 2131231069;
        public static final int bg_res_item = 2131231074;
        public static final int btn_large_camera = 2131231196;
        public static final int btn_photo_check = 2131231248;
        public static final int btn_photo_grid_selector = 2131231249;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btn_camera = 2131296449;
        public static final int btn_cancel = 2131296450;
        public static final int btn_image = 2131296499;
        public static final int btn_ok = 2131296533;
        public static final int item_container = 2131296769;
        public static final int iv_image = 2131296822;
        public static final int photo_selector = 2131297182;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_photo_selector = 2131492922;
        public static final int view_photo_grid = 2131493199;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820620;
        public static final int cancel = 2131820656;
        public static final int common_button_use = 2131820773;

        private string() {
        }
    }
}
