package com.qualavik.facebookoauthadapter;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131820620;
        public static final int fb_login_protocol_scheme = 2131820914;

        private string() {
        }
    }
}
