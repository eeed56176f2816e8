package org.drabevik.firn;

/**
 * Minimal generated-style resource IDs.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_firn = 0x7f040008;
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Firn = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0000;
    }

    public static final class color {
        private color() {}
        public static int snow = 0x7f020007;
        public static int glacier = 0x7f020004;
    }
}
