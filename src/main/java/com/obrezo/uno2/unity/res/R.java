package com.obrezo.uno2.unity.res;

public final class R {
    private R() {

    }

    public static final class drawable {
        private drawable() {

        }

        public static int omni_fcm_notification_icon = 2131231450;
    }
}
