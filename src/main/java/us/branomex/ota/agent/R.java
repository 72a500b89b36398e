package us.branomex.ota.agent;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_agent = 0x7f010000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f020000;
        public static int SilentLaunchTheme = 0x7f020001;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f030000;
    }
}
