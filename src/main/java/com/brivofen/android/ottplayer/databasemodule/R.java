package com.brivofen.android.ottplayer.databasemodule;

public final class R {

    private R() {
    }

    public static final class color {

        public static final int colorAccent = 2131099720;
        public static final int colorPrimary = 2131099721;
        public static final int colorPrimaryDark = 2131099722;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131230983;
        public static final int ic_launcher_foreground = 2131230984;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689474;
        public static final int ic_launcher_round = 2131689475;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886113;
        public static final int sqlite_access_exception_message = 2131886436;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131951621;

        private style() {
        }
    }
}
