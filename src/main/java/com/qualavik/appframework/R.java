package com.qualavik.appframework;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int asCircle = 2130968634;
        public static final int fontName = 2130969072;
        public static final int format = 2130969091;
        public static final int isHtml = 2130969149;
        public static final int radius = 2130969478;

        private attr() {
        }
    }

    public static final class color {
        public static final int black = 2131099683;
        public static final int purple_200 = 2131100320;
        public static final int purple_500 = 2131100321;
        public static final int purple_700 = 2131100322;
        public static final int teal_200 = 2131100338;
        public static final int teal_700 = 2131100339;
        public static final int white = 2131100354;

        private color() {
        }
    }

    public static final class string {
        public static final int channel_name_default = 2131820657;
        public static final int default_notification_channel_id = 2131820822;
        public static final int lang_type = 2131821081;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_HelloPet = 2131886644;

        private style() {
        }
    }

    public static final class xml {
        public static final int provider_paths = 2132017153;

        private xml() {
        }
    }

    public static final class styleable {
        public static final int[] DataView;
        public static final int DataView_fontName;
        public static final int DataView_format;
        public static final int DataView_isHtml;
        public static final int[] RoundImageView;
        public static final int RoundImageView_asCircle;
        public static final int RoundImageView_radius;

        static {
            int[] dataViewAttrs = {2130969072, 2130969091, 2130969149};
            DataView = dataViewAttrs;
            RoundImageView = new int[]{2130968634, 2130969478};
            DataView_fontName = 0;
            DataView_format = 1;
            DataView_isHtml = 2;
            RoundImageView_asCircle = 0;
            RoundImageView_radius = 1;
        }

        private styleable() {
        }
    }
}
