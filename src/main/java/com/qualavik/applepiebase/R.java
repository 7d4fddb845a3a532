package com.qualavik.applepiebase;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 2131099701;
        public static final int colorPrimary = 2131099722;
        public static final int colorPrimaryDark = 2131099723;

        private color() {
        }
    }

    public static final class drawable {
        public static final int bg_btn_common_yellow = 2131230936;
        public static final int bg_common_popup = 2131230982;
        public static final int bg_yellow_border_edit = 2131231107;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btn_cancel = 2131296450;
        public static final int btn_ok = 2131296533;
        public static final int edit_input = 2131296680;
        public static final int popup_bg = 2131297200;
        public static final int popup_container = 2131297201;
        public static final int progress_bar = 2131297206;
        public static final int text_message = 2131297333;
        public static final int text_title = 2131297345;

        private id() {
        }
    }

    public static final class layout {
        public static final int popup_custom_dialog = 2131493042;
        public static final int popup_custom_edit_dialog = 2131493043;
        public static final int popup_loading = 2131493062;

        private layout() {
        }
    }

    public static final class string {
        public static final int cancel = 2131820656;
        public static final int delete = 2131820824;
        public static final int json_err_invalid_format = 2131821070;
        public static final int json_err_no_connection = 2131821071;
        public static final int json_err_server_error = 2131821072;
        public static final int no = 2131821385;
        public static final int ok = 2131821448;
        public static final int retry = 2131821681;
        public static final int yes = 2131821969;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131886089;
        public static final int AppTheme_Widget_Button = 2131886090;
        public static final int BaseTheme = 2131886354;

        private style() {
        }
    }
}
