package com.dorvitia.yueran.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher = 0x7f040000;
        public static final int logo_big = 0x7f040001;
    }

    public static final class id {
        private id() {
        }

        public static final int btn_agree_high_opion = 0x7f05000a;
    }

    public static final class layout {
        private layout() {
        }

        public static final int dialog_layout = 0x7f070000;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f090000;
    }

    public static final class style {
        private style() {
        }

        public static final int AppBaseTheme = 0x7f0a0000;
        public static final int AppTheme = 0x7f0a0001;
    }
}
