package com.telsavex.afterglow;

public final class R {
    private R() {}
    public static final class drawable {
        public static int media3_notification_small_icon = 2130968656;
        private drawable() {}
    }
    public static final class color {
        public static int bg = 2130837506;
        public static int icon_bg = 2130837509;
        private color() {}
    }
    public static final class string {
        public static int app_name = 2131296257;
        private string() {}
    }
    public static final class style {
        public static int Theme_Afterglow = 2131361802;
        private style() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
        private mipmap() {}
    }
}
