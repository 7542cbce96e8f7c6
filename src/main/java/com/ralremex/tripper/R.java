package com.ralremex.tripper;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black= 0x7f020002;
        public static int purple_200= 0x7f020012;
        public static int purple_500= 0x7f020013;
        public static int purple_700= 0x7f020014;
        public static int teal_200= 0x7f020015;
        public static int teal_700= 0x7f020016;
        public static int white= 0x7f020019;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background= 0x7f04001f;
        public static int ic_launcher_foreground= 0x7f040020;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher= 0x7f080000;
        public static int ic_launcher_round= 0x7f080001;
    }

    public static final class string {
        private string() {}

        public static int already_account= 0x7f090002;
        public static int app_name= 0x7f090004;
        public static int avg_speed= 0x7f090005;
        public static int by_ralremex= 0x7f090009;
        public static int distance= 0x7f090033;
        public static int duration= 0x7f090035;
        public static int email= 0x7f090036;
        public static int full_name= 0x7f090044;
        public static int login= 0x7f090048;
        public static int no_account= 0x7f090088;
        public static int password= 0x7f09008d;
        public static int register= 0x7f090091;
        public static int start_trip= 0x7f09009a;
        public static int stop_trip= 0x7f09009d;
    }

    public static final class style {
        private style() {}

        public static int Theme_Tripec= 0x7f0a0008;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config= 0x7f0c0000;
    }
}
