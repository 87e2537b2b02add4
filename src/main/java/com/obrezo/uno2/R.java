package com.obrezo.uno2;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int unity_static_splash = 2131231457;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int app_icon = 2131689472;
        public static int app_icon_round = 2131689473;
        public static int ic_launcher_background = 2131689474;
        public static int ic_launcher_foreground = 2131689475;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131886162;
        public static int default_web_client_id = 2131886238;
        public static int game_view_content_description = 2131886324;
        public static int gcm_defaultSenderId = 2131886325;
        public static int google_api_key = 2131886326;
        public static int google_app_id = 2131886327;
        public static int google_crash_reporting_api_key = 2131886328;
        public static int google_storage_bucket = 2131886329;
        public static int project_id = 2131886529;
    }
}
