package com.BELTENIX;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int bt_conn=0x7f020001;
        public static final int bt_ppp=0x7f020002;
        public static final int bt_ready=0x7f020003;
    }
    public static final class id {
        public static final int run_on_boot=0x7f050001;
        public static final int start_stop=0x7f050000;
    }
    public static final class layout {
        public static final int intent=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int bt_not_enabled_leaving=0x7f040002;
        public static final int controls_off_toggle=0x7f040004;
        public static final int controls_on_toggle=0x7f040003;
        public static final int controls_run_on_boot=0x7f040005;
        public static final int not_connected=0x7f040001;
    }
}
