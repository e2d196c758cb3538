package app.elnelor.employee;

public final class R {
    private R() {}

    public static final class drawable {
        public static int logo_t = 2130968597;
        public static int wo_btn = 2130968610;
        public static int wo_card = 2130968611;
        public static int wo_circle_fb = 2130968612;
        public static int wo_circle_go = 2130968613;
        public static int wo_circle_in = 2130968614;
        public static int wo_input = 2130968615;
        public static int wo_lang = 2130968616;
        public static int wo_lang_on = 2130968617;
        private drawable() {}
    }

    public static final class id {
        public static int btnBn = 2131034157;
        public static int btnEn = 2131034158;
        public static int btnEye = 2131034159;
        public static int btnGo = 2131034160;
        public static int changeServer = 2131034164;
        public static int connectLabel = 2131034168;
        public static int forgot = 2131034176;
        public static int gpsGate = 2131034177;
        public static int gpsRetry = 2131034178;
        public static int loginBox = 2131034188;
        public static int newUser = 2131034189;
        public static int passBox = 2131034195;
        public static int serverUrl = 2131034199;
        public static int socFb = 2131034200;
        public static int socGo = 2131034201;
        public static int socIn = 2131034202;
        public static int titleSignIn = 2131034217;
        public static int web = 2131034219;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131165184;
        public static int activity_setup = 2131165185;
        public static int gps_gate = 2131165187;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131361792;
        public static int gcm_defaultSenderId = 2131361812;
        public static int google_api_key = 2131361813;
        public static int google_app_id = 2131361814;
        public static int google_crash_reporting_api_key = 2131361815;
        public static int google_storage_bucket = 2131361816;
        public static int project_id = 2131361817;
        private string() {}
    }

    public static final class style {
        public static int Theme_Elnelor = 2131427333;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131558400;
        private xml() {}
    }
}
