/*
 * Checks the main activity's start-up and services under Robolectric. Settings from bundled assets
 * and files must reach the crash reporter and the UnityPlayer command line, and a crash must be
 * uploaded to a local server. The activity must also handle rotation in place, run a screenshot
 * listener that forwards new screenshot paths to UnityPlayer, and show a system dialog.
 * FakeMediaStore answers MediaStore queries and notifies observers on insert, so addImage can
 * trigger the listener. Static state in UnityPlayer, CrashReport and FakeMediaStore is shared by
 * every test, so setUp clears it before each one.
 */
package com.dalrizo.soc;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.dravovik.crashsight.core.api.crash.UQMCrash;
import com.dravovik.crashsight.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import testsupport.LocalServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocMainActivityTest {

    /** MediaStore's images, as far as the screenshot listener reads them. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Inserted rows, oldest first, each holding a path and the time it was added; static so
         * addImage and queries share them, and cleared in setUp.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the path and date-added columns are offered; projection, selection, arguments
            // and sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED});
            // Rows are returned newest first, so a reader of the first row sees the latest insert.
            for (int i = rows.size() - 1; i >= 0; i--) cursor.addRow(rows.get(i));
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // DATE_ADDED is the insert time in seconds, the unit MediaStore uses for that column.
            rows.add(new Object[]{values.getAsString(MediaStore.Images.ImageColumns.DATA), System.currentTimeMillis() / 1000});
            // The change notification wakes content observers registered on the images URI;
            // without it inserts would go unseen.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The launcher activity with an application context that has no assets. */
    public static class NoAssetsActivity extends SocMainActivity {
        @Override
        public Context getApplicationContext() {
            return new ContextWrapper(super.getApplicationContext()) {
                // A freshly made AssetManager has no asset paths, so config files cannot be read
                // from it.
                @Override public AssetManager getAssets() { return new AssetManager(); }
            };
        }
    }

    @Before
    public void setUp() {
        // Messages, rows, and the reporter's URL and version are static and would otherwise carry
        // over from the previous test.
        UnityPlayer.sentMessages.clear();
        FakeMediaStore.rows.clear();
        CrashReport.setServerUrl(null);
        CrashReport.setAppVersion(null);
        // Registers the fake under MediaStore's authority, so resolver calls for MediaStore URIs
        // reach it.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    private static void addImage(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Idling delivers the change notification, and anything the observer posts, before the
        // caller checks sentMessages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSetsUpCrashSightAndUnityCommandLineFromAssets() {
        SocMainActivity activity = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        assertEquals("http://localhost:8686/crash", CrashReport.getServerUrl());
        assertEquals("soc-local-app", CrashReport.getAppId());
        assertEquals("1.0.0", CrashReport.getAppVersion());
        assertEquals(" -force-gles -logFile log.txt", activity.getUnityCommandLine());
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void clientVersionFileWinsOverConfigVersion() throws Exception {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        try (FileWriter w = new FileWriter(new File(filesDir, "client_version.txt"))) {
            // Only the first line is expected to become the version; the second is there to show
            // the rest is skipped.
            w.write("2.3.4\nignored\n");
        }
        Robolectric.buildActivity(SocMainActivity.class).setup();
        assertEquals("2.3.4", CrashReport.getAppVersion());
    }

    @Test
    public void configWithFewerThanTwoLinesSkipsCrashSight() {
        // With no readable assets the config has fewer than two lines, and neither the reporter
        // URL nor the version may be set.
        Robolectric.buildActivity(NoAssetsActivity.class).setup();
        assertNull(CrashReport.getServerUrl());
        assertNull(CrashReport.getAppVersion());
    }

    @Test
    public void crashReachesReportServerWithCallbackExtras() throws Exception {
        // The report URL is the first line of the config asset; LocalServer answers 200 at that
        // URL's path.
        String url = FileReader.readTextFileFromAssets(RuntimeEnvironment.getApplication(), "android_crash_sight_config.txt").get(0);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try (LocalServer server = new LocalServer(url).on(new URL(url).getPath(), 200, "")) {
            // Clearing the default handler first means the handler used below is one the activity
            // installed.
            Thread.setDefaultUncaughtExceptionHandler(null);
            UQMCrash.attachedMessage = "level=3";
            UQMCrash.attachedData = "blob".getBytes(StandardCharsets.UTF_8);
            UQMCrash.attachedLogPath = "";
            // Two starts followed by one uncaught exception must produce exactly one report, so a
            // second start adds no second upload.
            Robolectric.buildActivity(SocMainActivity.class).setup();
            Robolectric.buildActivity(SocMainActivity.class).setup();
            // The installed handler is called directly on this thread instead of letting the
            // thread crash.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            assertEquals(1, server.count());
            // next() gives the recorded request, whose element at index 1 is parsed as the JSON
            // report.
            JSONObject report = new JSONObject(server.next()[1]);
            assertEquals("soc-local-app", report.getString("appId"));
            assertEquals("1.0.0", report.getString("appVersion"));
            assertEquals("boom", report.getString("message"));
            assertEquals("level=3", report.getJSONObject("userData").getString("extmsg"));
            // The attached message must land under userData and the attached bytes under
            // extraData, while an empty log path adds no logPath key.
            assertEquals("YmxvYg==", report.getString("extraData"));
            assertFalse(report.has("logPath"));
        } finally {
            // Static attachments and the default handler are restored even if an assertion fails.
            UQMCrash.attachedMessage = "";
            UQMCrash.attachedData = null;
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void rotationKeepsTheGameActivity() {
        ActivityController<SocMainActivity> controller = Robolectric.buildActivity(SocMainActivity.class).setup();
        SocMainActivity activity = controller.get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height in dp are swapped to describe the same screen turned sideways.
        landscape.screenWidthDp = landscape.screenHeightDp;
        landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(landscape);
        // The same instance after the change means the activity handled the configuration itself
        // instead of being recreated.
        assertSame(activity, controller.get());
    }

    @Test
    public void grantedListenerSendsNewScreenshotsToUnityUntilDestroy() {
        // Granting READ_MEDIA_IMAGES before start lets the listener begin without waiting for a
        // permission result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ActivityController<SocMainActivity> controller = Robolectric.buildActivity(SocMainActivity.class).setup();
        assertTrue(controller.get().isHasScreenShotListener);

        addImage("/sdcard/DCIM/Camera/IMG_1.jpg");
        // A camera photo is not in a screenshots folder and must produce no message.
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        addImage("/sdcard/Pictures/Screenshots/Screenshot_1.png");
        // The same path inserted twice must be sent once; the message carries the receiver object,
        // the method name and the path.
        addImage("/sdcard/Pictures/Screenshots/Screenshot_1.png");
        assertEquals(1, UnityPlayer.sentMessages.size());
        assertArrayEquals(new String[]{"ScreenShotListenManager", "onShot", "/sdcard/Pictures/Screenshots/Screenshot_1.png"},
                UnityPlayer.sentMessages.get(0));

        // After destroy the listener is off, and later screenshots must not reach UnityPlayer.
        controller.pause().stop().destroy();
        assertFalse(controller.get().isHasScreenShotListener);
        addImage("/sdcard/Pictures/Screenshots/Screenshot_2.png");
        assertEquals(1, UnityPlayer.sentMessages.size());
    }

    @Test
    public void listenerWaitsForPermissionResult() {
        SocMainActivity activity = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        // Without the grant, start must ask for READ_MEDIA_IMAGES and leave the listener off.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isHasScreenShotListener);

        // With request code 1001, a denial keeps the listener off and a later grant starts it,
        // after which a new screenshot is forwarded.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isHasScreenShotListener);

        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isHasScreenShotListener);
        addImage("/sdcard/Pictures/Screenshots/Screenshot_3.png");
        assertEquals(1, UnityPlayer.sentMessages.size());
    }

    @Test
    public void showSystemDialogShowsDialogClosedOnlyByItsButton() {
        SocMainActivity activity = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        activity.showSystemDialog("Title", "Message", "OK");
        // Idling runs anything the call posted before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Title", shadow.getTitle().toString());
        assertEquals("Message", shadow.getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Not cancelable, so back or a touch outside cannot close it; only the positive button is
        // expected to.
        assertFalse(shadow.isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
