package com.zalvelor.app;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_fg = 2131296257;
    }

    public static final class color {
        private color() {}
        public static int ic_bg = 2130837508;
    }

    public static final class drawable {
        private drawable() {}
        public static int widget_logo = 2130968607;
        public static int widget_bg_on = 2130968606;
        public static int widget_bg_off = 2130968605;
        public static int ic_tile_owl = 2130968590;
        public static int ic_badge_paid = 2130968577;
        public static int ic_refresh = 2130968587;
        public static int ic_settings = 2130968588;
        public static int ic_stat_vpn = 2130968589;
        public static int ic_badge_trial = 2130968578;
        public static int ic_chevron = 2130968585;
        public static int ic_back = 2130968576;
        public static int ic_ping = 2130968586;
        public static int logo = 2130968591;
    }

    public static final class id {
        private id() {}
        public static int widget_root = 2131099759;
        public static int widget_logo = 2131099758;
        public static int widget_status = 2131099761;
        public static int widget_hint = 2131099757;
        public static int widget_stats = 2131099760;
    }

    public static final class layout {
        private layout() {}
        public static int widget_vpn = 2131230729;
    }

    public static final class xml {
        private xml() {}
        public static int vpn_widget_info = 2131558401;
        public static int file_paths = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361795;
        public static int widget_description = 2131361891;
    }

    public static final class font {
        private font() {}
        public static int manrope = 2131034112;
    }
}
