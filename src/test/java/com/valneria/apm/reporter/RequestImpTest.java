/*
 * Checks RequestImp's upload of the report file against a local server on the port of the
 * TARGETURL meta-data URL. No request goes out while the file is missing or empty. A file with
 * content is posted, follows one 302 redirect to the upload path with the same body, and is
 * deleted after success.
 */
package com.valneria.apm.reporter;

import android.app.Application;
import android.content.pm.PackageManager;

import com.valneria.apm.apm.ApmConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import testsupport.LocalServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RequestImpTest {
    @Test
    public void reportUploadsFileThroughOneRedirectAndDeletesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String target = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(ApmConstants.TARGETURL_KEY);
        // This relies on the target URL containing /report, as the /apm/report handler does, so
        // the redirect points to /apm/upload on the same server.
        String moved = target.replace("/report", "/upload");
        File file = app.getFileStreamPath(ApmConstants.REPORT_FILE_NAME);
        try (LocalServer server = new LocalServer(target)
                .on("/apm/report", 302, "", "Location", moved)
                .on("/apm/upload", 200, "ok")) {
            RequestImp reporter = RequestImp.getInstance(app);
            assertFalse(reporter.report());
            new FileOutputStream(file).close();
            assertFalse(reporter.report());
            // Neither the missing file nor the empty file produced a request.
            assertEquals(0, server.count());

            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write("perf-data".getBytes(StandardCharsets.UTF_8));
            }
            // Here the upload starts through the static reportByValneRia rather than the
            // instance's report, and the body arrives unchanged at both paths.
            assertTrue(RequestImp.reportByValneRia());
            assertArrayEquals(new String[]{"/apm/report", "perf-data"}, server.next());
            assertArrayEquals(new String[]{"/apm/upload", "perf-data"}, server.next());
            assertFalse(file.exists());
        }
    }
}
