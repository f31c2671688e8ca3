package me.dm7.barcodescanner.zxing;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int viewfinder_border = 2131034203;
        public static int viewfinder_laser = 2131034204;
        public static int viewfinder_mask = 2131034205;
    }

    public static final class id {
        private id() {}

        public static int camera_preview = 2131230791;
        public static int view_finder_view = 2131230910;
    }

    public static final class integer {
        private integer() {}

        public static int viewfinder_border_length = 2131296261;
        public static int viewfinder_border_width = 2131296262;
    }

    public static final class layout {
        private layout() {}

        public static int merge_camera_preview_view_finder = 2131427358;
    }
}
