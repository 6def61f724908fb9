package com.example.gs1laborator;

public final class R {
    private R() {}
    public static final class color {
        public static int navy = 0x7f020004;
        public static int orange = 0x7f020007;
        public static int paper = 0x7f020008;
        public static int white = 0x7f02000b;
        private color() {}
    }
    public static final class drawable {
        public static int aristarch = 0x7f040000;
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int softok = 0x7f040016;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }
    public static final class style {
        public static int Theme_Gs1Laborator = 0x7f0a0009;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        private xml() {}
    }
}
