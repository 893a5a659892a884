package com.welnobex.tourflow;

public final class R {
    private R() {}
    public static final class drawable {
    public static int ic_launcher=0x7f070074,ic_launcher_background=0x7f070075,ic_launcher_foreground=0x7f070076,splash=0x7f070085;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0c0000,ic_launcher_foreground=0x7f0c0001,ic_launcher_round=0x7f0c0002;
        private mipmap() {}
    }


    public static final class string {
        public static int app_name=0x7f0e001c,custom_url_scheme=0x7f0e0036,gcm_defaultSenderId=0x7f0e0038,google_api_key=0x7f0e0039,google_app_id=0x7f0e003a,google_crash_reporting_api_key=0x7f0e003b,google_storage_bucket=0x7f0e003c,package_name=0x7f0e003e,project_id=0x7f0e003f,title_activity_main=0x7f0e0042;
        private string() {}
    }

    public static final class style {
        public static int AppTheme=0x7f0f0005,AppTheme_NoActionBar=0x7f0f0006,AppTheme_NoActionBarLaunch=0x7f0f0007;
        private style() {}
    }

    public static final class xml {
        public static int config=0x7f110000,file_paths=0x7f110001;
        private xml() {}
    }

    public static final class color {
        public static int ic_launcher_background=0x7f050043,tourflowSplashBackground=0x7f050068;
        private color() {}
    }

    public static final class layout {
        public static int activity_main=0x7f0b001c;
        private layout() {}
    }

    public static final class raw {
        public static int airport_sound=0x7f0d0000,call=0x7f0d0001,call_long=0x7f0d0002,haran=0x7f0d0004,haran_long=0x7f0d0005;
        private raw() {}
    }
}
