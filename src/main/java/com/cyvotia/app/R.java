package com.cyvotia.app;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name                      = 0x7F0A0001;
        public static int google_api_key                = 0x7F0A0022;
        public static int google_storage_bucket         = 0x7F0A0025;
        public static int google_app_id                 = 0x7F0A0023;
        public static int gcm_defaultSenderId           = 0x7F0A0021;
        public static int project_id                    = 0x7F0A0064;
        public static int google_crash_reporting_api_key = 0x7F0A0024;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7F0D0000;
    }

    public static final class raw {
        private raw() {}

        public static int isrg_root_x2 = 0x7F090002;
        public static int isrg_root_x1 = 0x7F090001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7F080000;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7F04001C;
        public static int ic_launcher_foreground = 0x7F04001D;
    }

    public static final class style {
        private style() {}

        public static int Theme_Copilot = 0x7F0B0008;
    }
}
