package com.veltatec.app;

public final class R {
    private R() {
        // Generated resource constants are static-only.
    }

    public static final class color {
        private color() {
            // Generated resource constants are static-only.
        }

        public static int ic_launcher_background = 2131099758;
        public static int veltatec_green = 2131100586;
    }

    public static final class drawable {
        private drawable() {
            // Generated resource constants are static-only.
        }

        public static int ic_stat_veltatec = 2131230900;
        public static int splash = 2131230975;
        public static int splash_icon = 2131230976;
    }

    public static final class layout {
        private layout() {
            // Generated resource constants are static-only.
        }

        public static int activity_main = 2131492895;
    }

    public static final class mipmap {
        private mipmap() {
            // Generated resource constants are static-only.
        }

        public static int ic_launcher = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;
    }

    public static final class raw {
        private raw() {
            // Generated resource constants are static-only.
        }

        public static int new_order_alert = 2131755009;
    }

    public static final class string {
        private string() {
            // Generated resource constants are static-only.
        }

        public static int app_name = 2131820572;
        public static int custom_url_scheme = 2131820609;
        public static int exit_cancel = 2131820613;
        public static int exit_confirm = 2131820614;
        public static int exit_message = 2131820615;
        public static int exit_title = 2131820616;
        public static int gcm_defaultSenderId = 2131820628;
        public static int google_api_key = 2131820632;
        public static int google_app_id = 2131820633;
        public static int google_crash_reporting_api_key = 2131820634;
        public static int google_storage_bucket = 2131820635;
        public static int package_name = 2131820747;
        public static int project_id = 2131820753;
        public static int title_activity_main = 2131820762;
    }

    public static final class style {
        private style() {
            // Generated resource constants are static-only.
        }

        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886093;
        public static int AppTheme_NoActionBarLaunch = 2131886094;
    }

    public static final class xml {
        private xml() {
            // Generated resource constants are static-only.
        }

        public static int config = 2132017152;
        public static int file_paths = 2132017153;
    }
}
