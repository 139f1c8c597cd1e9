package com.norbevik.localnotification;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int default_icon = 2131231005;
        public static final int icon_512 = 2131231035;

        private drawable() {
        }
    }
}
