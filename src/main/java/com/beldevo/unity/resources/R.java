package com.beldevo.unity.resources;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_launcher = 2131231033;
        public static final int ic_stat_mergegems = 2131231034;

        private drawable() {
        }
    }

    public static final class string {
        public static final int default_web_client_id = 2131886244;
        public static final int google_api_key = 2131886252;
        public static final int google_app_id = 2131886253;
        public static final int firebase_database_url = 2131886249;
        public static final int gcm_defaultSenderId = 2131886251;
        public static final int google_crash_reporting_api_key = 2131886254;
        public static final int google_storage_bucket = 2131886255;
        public static final int project_id = 2131886272;

        private string() {
        }
    }
}
