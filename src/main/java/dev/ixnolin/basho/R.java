package dev.ixnolin.basho;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_notification_terminal = 0x7f040006;
        private drawable() {}
    }

    public static final class font {
        public static int sarasa_term_j_bold = 0x7f050000;
        public static int sarasa_term_j_regular = 0x7f050001;
        private font() {}
    }
}
