package store.inta.owner;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_send = 2131034139;

        private drawable() {
        }
    }

    public static final class raw {
        public static int order_alert = 2131296257;

        private raw() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131361819;
        public static int google_api_key = 2131361820;
        public static int google_app_id = 2131361821;
        public static int google_crash_reporting_api_key = 2131361822;
        public static int google_storage_bucket = 2131361823;
        public static int project_id = 2131361824;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131558400;
        public static int debug_network = 2131558401;

        private xml() {
        }
    }
}
