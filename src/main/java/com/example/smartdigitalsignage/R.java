package com.example.smartdigitalsignage;

public final class R {
    private R() {}
    
    public static final class layout {
        private layout() {}
        public static int scene_video_player = 0x7f0d0038;
    }
    
    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
    }
    
    public static final class array {
        private array() {}
        public static int com_google_android_gms_fonts_certs = 0x7f030000;
        public static int com_google_android_gms_fonts_certs_dev = 0x7f030001;
        public static int com_google_android_gms_fonts_certs_prod = 0x7f030002;
    }
    
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }
    
    public static final class style {
        private style() {}
        public static int Theme_SmartDigitalSignage = 0x7f110132;
    }
    
    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f130000;
    }
}
