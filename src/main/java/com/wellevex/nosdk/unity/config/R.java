package com.wellevex.nosdk.unity.config;

public final class R {
    private R() {
    }

    public static final class array {
        public static int snap_connect_scopes = 2130903041;

        private array() {
        }
    }

    public static final class bool {
        public static int n_sdk_config_debug = 2131034119;
        public static int n_sdk_config_enable_captcha = 2131034120;
        public static int n_sdk_config_enable_facebook_login = 2131034121;
        public static int n_sdk_config_enable_get_facebook_friends = 2131034122;
        public static int n_sdk_config_enable_google_login = 2131034123;
        public static int n_sdk_config_enable_google_saved_games = 2131034124;
        public static int n_sdk_config_enable_line_login = 2131034125;
        public static int n_sdk_config_enable_wellevex_login = 2131034126;
        public static int n_sdk_config_enable_sentry = 2131034127;
        public static int n_sdk_config_enable_snapchat_login = 2131034128;
        public static int n_sdk_config_hide_pay_loading = 2131034129;
        public static int n_sdk_config_is_show_linked_channel_info_with_guest = 2131034130;
        public static int n_sdk_config_samsung_pay_test_mode = 2131034131;
        public static int n_sdk_config_silent_mode = 2131034132;
        public static int n_sdk_config_taiwan_sdk = 2131034133;

        private bool() {
        }
    }

    public static final class integer {
        public static int n_sdk_config_game_id = 2131427337;
        public static int n_sdk_config_pay_channel = 2131427338;

        private integer() {
        }
    }

    public static final class string {
        public static int apps_flyer_dev_key = 2131886174;
        public static int facebook_app_id = 2131886316;
        public static int facebook_client_token = 2131886317;
        public static int fb_login_protocol_scheme = 2131886321;
        public static int game_name = 2131886323;
        public static int wellevex_platform_app_id = 2131886338;
        public static int wellevex_platform_app_secret = 2131886339;
        public static int n_sdk_config_aihelp_app_id = 2131886407;
        public static int n_sdk_config_aihelp_app_key = 2131886408;
        public static int n_sdk_config_aihelp_domain = 2131886409;
        public static int n_sdk_config_client_type = 2131886410;
        public static int n_sdk_config_game_bi_upload_action = 2131886411;
        public static int n_sdk_config_game_key = 2131886412;
        public static int n_sdk_config_line_channel_id = 2131886413;
        public static int n_sdk_config_login_container_background_opacity = 2131886414;
        public static int omni_google_app_id = 2131886526;
        public static int server_client_id = 2131886541;
        public static int snap_chat_client_id = 2131886542;
        public static int snap_chat_login_deep_link_host = 2131886543;
        public static int snap_chat_login_deep_link_path = 2131886544;
        public static int snap_chat_login_deep_link_scheme = 2131886545;
        public static int snap_chat_redirect_url = 2131886546;

        private string() {
        }
    }

    public static final class xml {
        public static int omni_file_paths = 2132082692;

        private xml() {
        }
    }
}
