package net.ralvimex.code;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int status_ready = 2131296352;
        public static int status_connected = 2131296349;
        public static int status_downloading = 2131296350;
        public static int status_error = 2131296351;
        public static int status_thinking = 2131296353;
        public static int input_placeholder = 2131296274;
        public static int input_placeholder_busy = 2131296275;
        public static int clear_chat = 2131296266;
        public static int session_info = 2131296341;
        public static int send = 2131296340;
        public static int change_directory = 2131296265;
        public static int interrupt = 2131296276;
        public static int setup_title = 2131296347;
        public static int setup_subtitle = 2131296346;
        public static int setup_retry = 2131296345;
        public static int setup_failed = 2131296343;
        public static int setup_already_installed = 2131296342;
        public static int working_directory = 2131296359;
        public static int setup_ready = 2131296344;
    }

    public static final class style {
        private style() {}
        public static int Theme_RalvimexCode = 2131361800;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968582;
        public static int ic_launcher_foreground = 2130968583;
    }

    public static final class font {
        private font() {}
        public static int jetbrains_mono = 2131034112;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }
}
