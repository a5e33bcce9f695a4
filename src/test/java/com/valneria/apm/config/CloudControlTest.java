/*
 * Tests the standalone cloud-control path. StandaloneCcFetcher downloads the config from a local
 * server listening on the port of its configured URL and caches it in apm_standalone_cc.
 * StandaloneCcLoader reads that cache and fills TApmNativeHelper.remoteValues with the keys it
 * selects, and an APMCCStrategy built afterwards reports feature switches and intervals. Failure
 * tests check that error statuses and a cut-off download leave the cached file as it was. Loader
 * tests check how priorities are resolved and how user, version and device filters apply.
 */
package com.valneria.apm.config;

import android.app.Application;
import android.os.Build;

import com.valneria.apm.cloudcontrol.APMCCStrategy;
import com.valneria.apm.jni.TApmNativeHelper;
import com.valneria.apm.storage.StandaloneCcWriter;
import com.valneria.apm.util.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import testsupport.LocalServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudControlTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // remoteValues is static, so it is emptied before each test to keep one test's keys out of
        // another's set comparisons.
        TApmNativeHelper.remoteValues.clear();
    }

    /**
     * Writes content as UTF-8 into the app's private files directory (mode 0 is MODE_PRIVATE),
     * replacing any earlier file of that name.
     */
    private void cache(String name, String content) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Seeds the cache file, runs the loader on it and returns the static map the loader filled;
     * the same map object comes back on every call.
     */
    private Map<String, Integer> apply(String json) throws Exception {
        cache("apm_standalone_cc", json);
        new StandaloneCcLoader(new DeviceInfo(app)).apply(app);
        return TApmNativeHelper.remoteValues;
    }

    @Test
    public void fetchedCcSwitchesStrategyFeatures() throws Exception {
        String cc = "[{\"priority\":1,\"config\":{\"mEnabledInitFunc\":1,\"mEnabledStepEventFunc\":1,"
                + "\"mEnabledQualcommGfx\":1,\"mPssIntervals\":5}}]";
        // The server listens on the port of the configured CC URL, so the fetcher's real request
        // arrives here, and the asserted path shows which path it asks for.
        try (LocalServer server = new LocalServer(StandaloneCcFetcher.getCcUrl(app)).on("/cc/apm_new_json", 200, cc)) {
            new StandaloneCcFetcher(app, "apm").run();
            assertEquals("/cc/apm_new_json", server.next()[0]);
        }
        // The response body is stored unchanged as the cache file.
        assertEquals(cc, read("apm_standalone_cc"));
        new StandaloneCcLoader(new DeviceInfo(app)).apply(app);

        APMCCStrategy strategy = new APMCCStrategy(true, app);
        assertTrue(strategy.isFeatureEnabled("INIT"));
        // POST_EVENT has no switch in this config and comes out false, and so does a feature name
        // the strategy does not know.
        assertFalse(strategy.isFeatureEnabled("POST_EVENT"));
        assertFalse(strategy.isFeatureEnabled("NO_SUCH_FEATURE"));
        assertEquals(5, strategy.getPssIntervals());
        // The config sets no battery interval, so this 2 is the strategy's value without one,
        // while the PSS interval 5 comes from the config.
        assertEquals(2, strategy.getBatteryIntervals());

        assertFalse(strategy.isFeatureEnabled("POST_STEP_EVENT"));
        // The config's mEnabledStepEventFunc 1 alone left POST_STEP_EVENT off; enableApmStepEvent
        // turns it on at run time.
        strategy.enableApmStepEvent();
        assertTrue(strategy.isFeatureEnabled("POST_STEP_EVENT"));

        assertTrue(strategy.isFeatureEnabled("QUALCOMM_GFX"));
        // Calling with true keeps the feature on, but once it has been called with false, a later
        // call with true does not turn it back on.
        strategy.resetEnabledQualcommGfx(true);
        assertTrue(strategy.isFeatureEnabled("QUALCOMM_GFX"));
        strategy.resetEnabledQualcommGfx(false);
        strategy.resetEnabledQualcommGfx(true);
        assertFalse(strategy.isFeatureEnabled("QUALCOMM_GFX"));
    }

    @Test
    public void errorStatusKeepsCachedCcAfterRetries() throws Exception {
        cache("apm_standalone_cc", "cached");
        try (LocalServer server = new LocalServer(StandaloneCcFetcher.getCcUrl(app)).on("/cc/", 500, "down")) {
            new StandaloneCcFetcher(app, "apm").run();
            // Five requests arrive during one run, so the fetcher retries a failing status, and
            // all attempts finish before run returns.
            assertEquals(5, server.count());
        }
        assertEquals("cached", read("apm_standalone_cc"));
    }

    @Test
    public void droppedDownloadKeepsCachedCc() throws Exception {
        cache("apm_standalone_cc", "cached");
        // A raw HttpServer is used here because its handler can start a chunked 200 response
        // (length 0), write half of a JSON array and then break off by throwing.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", new URL(StandaloneCcFetcher.getCcUrl(app)).getPort()), 0);
        server.createContext("/cc/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("[{\"priority\":".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        server.start();
        try {
            new StandaloneCcFetcher(app, "apm").run();
        } finally {
            server.stop(0);
        }
        // The half-received body does not overwrite the cached file.
        assertEquals("cached", read("apm_standalone_cc"));
    }

    @Test
    public void emptyCcUrlIsNotConfigured() throws Exception {
        // getCcUrl answers "NA" when the VALNERIA.CC_URL meta-data value is empty.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("VALNERIA.CC_URL", "");
        assertEquals("NA", StandaloneCcFetcher.getCcUrl(app));
    }

    @Test
    public void higherPriorityWinsWhicheverComesFirst() throws Exception {
        // The entries come in priority order 1, 5, 3, then one with no priority. Key a takes 5
        // from the highest entry even though it sits in the middle. The priority-5 entry has no b,
        // so b takes 3 from the next highest. The unprioritised b of 0 loses. This shows each key
        // is resolved on its own, not by list order.
        Map<String, Integer> values = apply("[{\"priority\":1,\"config\":{\"a\":1,\"b\":1}},"
                + "{\"priority\":5,\"config\":{\"a\":5}},{\"priority\":3,\"config\":{\"a\":3,\"b\":3}},"
                + "{\"config\":{\"b\":0}}]");
        assertEquals(Integer.valueOf(5), values.get("a"));
        assertEquals(Integer.valueOf(3), values.get("b"));
    }

    @Test
    public void rulesApplyOnlyToMatchingUsersVersionsAndDevices() throws Exception {
        // Stores player1 as apm_user_name in the apm_cfg preferences, which is the name the openid
        // rules below are matched against.
        app.getSharedPreferences("apm_cfg", 0).edit().putString("apm_user_name", "player1").commit();
        String manu = Build.MANUFACTURER;
        // The model is upper-cased in the whitelist entry, and the entry still matches the device.
        String model = Build.MODEL.toUpperCase();
        int os = Build.VERSION.SDK_INT;
        Map<String, Integer> values = apply("["
                + "{\"gray\":0,\"config\":{\"gray0\":1}},"
                + "{\"gray\":10000,\"config\":{\"gray10000\":1}},"
                + "{\"openid\":[\"player2\"],\"config\":{\"otherUser\":1}},"
                + "{\"openid\":[\"player1\"],\"config\":{\"thisUser\":1}},"
                + "{\"sdk_version\":[820],\"config\":{\"otherSdk\":1}},"
                + "{\"sdk_version\":[821, 900],\"config\":{\"thisSdk\":1}},"
                + "{\"app_version_whitelist\":[\"1.0.1\"],\"config\":{\"appWhite\":1}},"
                + "{\"app_version_blacklist\":[\"1.0.1\"],\"config\":{\"appBlack\":1}},"
                + "{\"manu_blacklist\":[\"" + manu + "\"],\"config\":{\"manuBlack\":1}},"
                + "{\"manu_blacklist\":[\"other\"],\"config\":{\"manuOtherBlack\":1}},"
                + "{\"model_whitelist\":[\"" + model + "\"],\"config\":{\"modelWhite\":1}},"
                + "{\"model_whitelist\":[\"other\"],\"config\":{\"modelOtherWhite\":1}},"
                + "{\"os_version_blacklist\":[" + os + "],\"config\":{\"osBlack\":1}},"
                + "{\"os_version_whitelist\":[],\"config\":{\"osEmptyWhite\":1}}"
                + "]");
        // The survivors show each filter. gray 10000 passes and gray 0 does not. Only the openid
        // rule for player1 passes. The SDK version is 821 or 900, not 820. The app version is
        // 1.0.1, so its whitelist keeps and its blacklist drops. Blacklisting the device's own
        // manufacturer drops the rule, while "other" keeps it. Only the whitelist with the
        // device's model keeps. The device's OS level blacklisted drops, and an empty OS whitelist
        // excludes nothing.
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList("gray10000", "thisUser", "thisSdk", "appWhite",
                "manuOtherBlack", "modelWhite", "osEmptyWhite")), new java.util.TreeSet<>(values.keySet()));
    }

    @Test
    public void writerReplacesStoredCc() throws Exception {
        // The shorter second write fully replaces the longer first one, with no leftover bytes.
        // This writer uses apm_standalone_cc_http, not the fetcher's cache file.
        StandaloneCcWriter.storeStandaloneCc(app, "first version".getBytes(StandardCharsets.UTF_8));
        StandaloneCcWriter.storeStandaloneCc(app, "v2".getBytes(StandardCharsets.UTF_8));
        assertEquals("v2", read("apm_standalone_cc_http"));
    }
}
