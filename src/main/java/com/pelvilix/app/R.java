package com.pelvilix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f060044;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f08007a;
        public static int ic_launcher_foreground = 0x7f08007b;
        public static int splash = 0x7f08008a;
        private drawable() {}
    }

    public static final class integer {
        public static int ota_min_binary_version_code = 0x7f0a0006;
        private integer() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001e;
        public static int custom_url_scheme = 0x7f0f0039;
        public static int gcm_defaultSenderId = 0x7f0f0043;
        public static int google_api_key = 0x7f0f0047;
        public static int google_app_id = 0x7f0f0048;
        public static int google_crash_reporting_api_key = 0x7f0f0049;
        public static int google_storage_bucket = 0x7f0f004a;
        public static int ota_manifest_url = 0x7f0f004b;
        public static int ota_public_key = 0x7f0f004c;
        public static int package_name = 0x7f0f004d;
        public static int project_id = 0x7f0f004e;
        public static int push_call_body = 0x7f0f004f;
        public static int push_calls_channel = 0x7f0f0050;
        public static int push_live_body = 0x7f0f0051;
        public static int push_live_channel = 0x7f0f0052;
        public static int push_live_title = 0x7f0f0053;
        public static int push_message_body = 0x7f0f0054;
        public static int push_message_title = 0x7f0f0055;
        public static int push_messages_channel = 0x7f0f0056;
        public static int push_video_call = 0x7f0f0057;
        public static int push_voice_call = 0x7f0f0058;
        public static int title_activity_main = 0x7f0f005b;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f120000;
        public static int file_paths = 0x7f120001;
        private xml() {}
    }
}
