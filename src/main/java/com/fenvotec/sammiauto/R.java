package com.fenvotec.sammiauto;

public final class R {
    private R() {}

    public static final class drawable {
        public static int launch_background = 0x7f070099;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f100123;
        public static int NormalTheme = 0x7f100138;

        private style() {}
    }

    public static final class xml {
        public static int device_filter = 0x7f120000;

        private xml() {}
    }
}
