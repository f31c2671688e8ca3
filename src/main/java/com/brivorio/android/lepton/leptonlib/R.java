package com.brivorio.android.lepton.leptonlib;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165272;
        public static int ic_launcher_foreground = 2131165273;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623968;
    }

    public static final class xml {
        private xml() {}

        public static int temp_path = 2131820545;
    }
}
