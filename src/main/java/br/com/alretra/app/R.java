package br.com.alretra.app;

public final class R {
    private R() { }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int base_url = 0x7f0a0002;
        public static int dominio = 0x7f0a001c;
        public static int gcm_defaultSenderId = 0x7f0a001e;
        public static int google_api_key = 0x7f0a001f;
        public static int google_app_id = 0x7f0a0020;
        public static int google_crash_reporting_api_key = 0x7f0a0021;
        public static int google_storage_bucket = 0x7f0a0022;
        public static int project_id = 0x7f0a0023;

        private string() { }
    }

    public static final class color {
        public static int navy = 0x7f02000f;

        private color() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() { }
    }

    public static final class style {
        public static int Tema = 0x7f0b0000;

        private style() { }
    }
}
