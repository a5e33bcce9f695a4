package com.dalrizo.soc;

public final class R {

    private R() {

    }

    public static final class string {

        public static int unsupported_device_dialog_message = 0x7f0f0081;

        public static int unsupported_device_dialog_title = 0x7f0f0082;

        private string() {
        }

    }
}
