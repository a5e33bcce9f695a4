package com.syrotro.gcloud.msdk.adapter;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int app_name = 0x7f100022;

        private string() {
        }
    }
}
