package com.brivorio.android.lepton.hp;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131034153;
        public static int colorPrimary = 2131034154;
        public static int colorPrimaryDark = 2131034155;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165273;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623968;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
    }

    public static final class xml {
        private xml() {}

        public static int network_security = 2131820544;
        public static int temp_path = 2131820545;
    }
}
