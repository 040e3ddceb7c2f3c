package uk.lornenia.mobile;

public final class R {
    private R() {}

    public static final class string {
        public static int google_api_key = 0x7f0a001c;
        public static int google_app_id = 0x7f0a001d;
        public static int gcm_defaultSenderId = 0x7f0a001b;
        public static int google_crash_reporting_api_key = 0x7f0a001e;
        public static int google_storage_bucket = 0x7f0a001f;
        public static int project_id = 0x7f0a0020;

        private string() {}
    }

    public static final class drawable {
        public static int lmdh_native_olive_network_bg = 0x7f04001b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class xml {
        public static int update_file_paths = 0x7f0d0000;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        public static int LorneNiaNativeDark = 0x7f0b0001;

        private style() {}
    }
}
