package com.wellevex.push;

public final class R {
    private R() {
    }

    public static final class string {
        public static int default_notification_channel_id = 2131886235;
        public static int default_notification_channel_name = 2131886236;

        private string() {
        }
    }
}
