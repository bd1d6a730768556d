package best.kys.tv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int banner = 2131034112;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131492864;
        public static int connecting = 2131492872;
        public static int diag_sent = 2131492873;
        public static int dump_done = 2131492874;
        public static int dump_running = 2131492875;
        public static int no_connection = 2131492928;
        public static int press_back_again = 2131492929;
        public static int retry = 2131492930;
        public static int sys_not_found = 2131492932;
        public static int tools_about = 2131492933;
        public static int tools_apps = 2131492934;
        public static int tools_developer = 2131492935;
        public static int tools_diag = 2131492936;
        public static int tools_dump = 2131492937;
        public static int tools_reload = 2131492938;
        public static int tools_settings = 2131492939;
        public static int tools_title = 2131492940;
        public static int tools_update = 2131492941;
        public static int tools_wifi = 2131492942;
        public static int update_check_failed = 2131492943;
        public static int update_download_failed = 2131492944;
        public static int update_downloading = 2131492945;
        public static int update_install = 2131492946;
        public static int update_later = 2131492947;
        public static int update_latest = 2131492948;
        public static int update_no_installer = 2131492949;
        public static int update_permission_needed = 2131492950;
        public static int update_title = 2131492951;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131689472;
        public static int network_security_config = 2131689473;
    }
}
