package ai.dalvazo.dictateauto;

/** Resource ids. */
public final class R {
    public static final class drawable {
        public static int ic_launcher = 0x7f060007;
        public static int ic_queue = 0x7f060009;
        public static int ic_check = 0x7f060006;
        public static int ic_upload = 0x7f06000b;
        public static int ic_stop = 0x7f06000a;
        public static int ic_mic = 0x7f060008;

        private drawable() {}
    }
    public static final class raw {
        public static int cue_amazon_1 = 0x7f0a0002;
        public static int cue_amazon_2 = 0x7f0a0003;
        public static int cue_part_1 = 0x7f0a0004;
        public static int cue_short_1 = 0x7f0a0007;
        public static int cue_short_2 = 0x7f0a0008;
        public static int cue_queued_1 = 0x7f0a0005;
        public static int cue_queued_2 = 0x7f0a0006;
        public static int cue_start_1 = 0x7f0a0009;
        public static int cue_start_2 = 0x7f0a000a;
        public static int cue_start_3 = 0x7f0a000b;
        public static int cue_agent_1 = 0x7f0a0000;
        public static int cue_agent_2 = 0x7f0a0001;

        private raw() {}
    }
    public static final class xml {
        public static int automotive_app_desc = 0x7f0e0000;

        private xml() {}
    }
    private R() {}
}
