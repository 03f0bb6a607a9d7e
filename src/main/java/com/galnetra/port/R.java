package com.galnetra.port;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }

    public static final class font {
        public static final int pressstart2p = 0x7f020000;
    }

    public static final class drawable {
        public static final int btn_a = 0x7f010000;
        public static final int btn_a_on = 0x7f010001;
        public static final int btn_b = 0x7f010002;
        public static final int btn_b_on = 0x7f010003;
        public static final int btn_l = 0x7f010004;
        public static final int btn_r = 0x7f010005;
        public static final int btn_x = 0x7f010006;
        public static final int btn_x_on = 0x7f010007;
        public static final int btn_y = 0x7f010008;
        public static final int btn_y_on = 0x7f010009;
        public static final int btn_zl = 0x7f01000a;
        public static final int btn_zr = 0x7f01000b;
        public static final int splash_bg = 0x7f01000c;
        public static final int stick_base = 0x7f01000d;
        public static final int stick_thumb = 0x7f01000e;
        public static final int tele = 0x7f01000f;
        public static final int tele_pressed = 0x7f010010;
    }
}
