package com.valneria.apm.apm;

public class ApmConstants {
    /** Flag file whose presence makes the CC fetcher ask for the pre-publish CC. */
    public static final String PRE_PUB_FLAG_FILE = "apm_pre_pub_cc_flag";
    /** Local CC file that, when present, the CC loader reads instead of the fetched one. */
    public static final String LOCAL_TEST_CC_FILE = "apm_local_test_cc";
    /** Key of the report server's default URL in ConfigUrls. */
    public static final String APP_KEY = "apm_report";
    /** Manifest meta-data naming the report server's URL. */
    public static final String TARGETURL_KEY = "VALNERIA.TARGET_URL";
    /** The report file in the app's files directory that RequestImp uploads. */
    public static final String REPORT_FILE_NAME = "apm_report_data";
}
