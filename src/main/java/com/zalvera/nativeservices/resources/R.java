package com.zalvera.nativeservices.resources;

public final class R {

    private R() {}

    public static final class string {

        private string() {}

        public static final int com_crashlytics_android_build_id = 0x7f12007b;
        public static final int default_web_client_id = 0x7f1200a6;
        public static final int gcm_defaultSenderId = 0x7f1201ab;
        public static final int gcm_im_sender_id = 0x7f1201ac;
        public static final int google_api_key = 0x7f1201ad;
        public static final int google_app_id = 0x7f1201ae;
        public static final int google_crash_reporting_api_key = 0x7f1201af;
        public static final int google_storage_bucket = 0x7f1201b0;
        public static final int project_id = 0x7f120250;
    }
}
