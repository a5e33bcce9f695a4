/*
 * Drives the screenshot tool end to end under Robolectric: consent, the foreground service, a
 * projection, frame delivery, saving, resizing, rotation, a pixel-format switch and stop.
 * DeviceScreen replaces ImageReader's behaviour so that the test decides which solid-colour Frame
 * the tool's reader hands out, and when. It does this through show, which works only after the
 * tool has set its listener. Static state on DeviceScreen and the tool's singleton carries over
 * between steps and across tests, so the @After method puts both pixel formats back. Projections
 * are built from proxies, and DeviceProjection answers the calls of one that can be stopped.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Color;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenCaptureTest.DeviceScreen.class)
public class ScreenCaptureTest {

    /** One frame of the device's screen: a solid colour in RGBA_8888 or RGB_888. */
    static class Frame extends Image {
        private final int width;
        private final int height;
        private final int format;
        /**
         * The reader's configured format; getPlanes compares it with format to model a reader that
         * cannot read the producer's frames.
         */
        private final int readerFormat;
        /**
         * Bytes per pixel: 3 for RGB_888 and 4 otherwise. The row stride is width times this, so
         * rows carry no padding.
         */
        private final int pixelStride;
        private final ByteBuffer pixels;

        Frame(int width, int height, int color, int format, int readerFormat) {
            this.width = width;
            this.height = height;
            this.format = format;
            this.readerFormat = readerFormat;
            pixelStride = format == PixelFormat.RGB_888 ? 3 : 4;
            // Example: an 8 by 8 RGB_888 frame takes 8*8*3 = 192 bytes, and an RGBA_8888 one takes
            // 256.
            pixels = ByteBuffer.allocateDirect(width * height * pixelStride);
            for (int i = 0; i < width * height; i++) {
                // Each pixel is written as red, green, blue in that order, and the four-byte form
                // adds an opaque alpha byte after them.
                pixels.put((byte) Color.red(color)).put((byte) Color.green(color)).put((byte) Color.blue(color));
                if (pixelStride == 4) pixels.put((byte) 0xFF);
            }
            // The fill leaves the position at the end, so it is put back to 0 and a reader starts
            // at the first pixel.
            pixels.rewind();
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * Timestamp, transform and scaling mode are fixed at 0, and close has nothing to free.
         */
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            // Reading planes fails when the producer's format differs from the reader's. This is
            // how the test makes an RGB_888 screen unreadable to an RGBA_8888 reader.
            if (format != readerFormat) {
                throw new UnsupportedOperationException("producer format 0x" + format + " is not the reader's 0x" + readerFormat);
            }
            // A single plane covers the whole buffer; each call returns a new Plane over the same
            // shared buffer.
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return width * pixelStride; }
                @Override public int getPixelStride() { return pixelStride; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            }};
        }
    }

    /**
     * The device's screen as the capture's ImageReader receives it: the framework here has no
     * projection that renders, so the test shows the frames.
     */
    @Implements(ImageReader.class)
    public static class DeviceScreen {
        /**
         * The reader whose listener was set last. show feeds frames only to it, so after the tool
         * rebuilds its reader the next show reaches the new one.
         */
        static volatile DeviceScreen latest;
        /** The format the screen produces; a reader set to another cannot read its frames. */
        static volatile int producerFormat = PixelFormat.RGBA_8888;
        /** When set, the next acquire signals entered and waits for it. */
        static volatile CountDownLatch hold;
        /**
         * Released once by an acquire that finds hold set, so the test can learn that a read has
         * begun before it opens the latch.
         */
        static final Semaphore entered = new Semaphore(0);
        /**
         * The ImageReader this shadow is attached to; its width, height and format size and type
         * the frames handed out.
         */
        @RealObject ImageReader reader;
        private ImageReader.OnImageAvailableListener listener;
        private Handler handler;
        /**
         * Colour of the frame waiting to be read, or null when none waits; each acquire takes it
         * and leaves null.
         */
        private volatile Integer frame;
        /**
         * Set by close; once set, acquire returns null even if a frame waits.
         */
        private volatile boolean closed;

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
            // Recording the reader here is what lets the static show find it, so show needs a
            // listener to have been set beforehand.
            latest = this;
        }

        @Implementation
        protected synchronized Image acquireLatestImage() throws InterruptedException {
            CountDownLatch gate = hold;
            if (gate != null) {
                // Clearing hold before waiting means only one acquire is held per latch; later
                // acquires pass straight through.
                hold = null;
                entered.release();
                gate.await();
            }
            // Taking the colour and clearing frame makes each shown frame readable once. A second
            // acquire without a new show returns null, which is how a capture with no frame comes
            // to report false.
            Integer color = frame;
            frame = null;
            // A closed reader hands out no image.
            return color == null || closed ? null
                    : new Frame(reader.getWidth(), reader.getHeight(), color, producerFormat, reader.getImageFormat());
        }

        @Implementation
        protected void close() {
            closed = true;
        }

        /**
         * Makes one frame available and calls the listener through the handler the reader was
         * given.
         */
        static void show(int color) {
            DeviceScreen screen = latest;
            screen.frame = color;
            screen.handler.post(() -> screen.listener.onImageAvailable(screen.reader));
            // Idling the main looper runs the posted listener when the handler is bound to it; if
            // it is bound to another looper the idle does not run it, which is why callers poll
            // with await afterwards.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The device's side of a projection: stopping it tells the projection's callback. */
    public static class DeviceProjection {
        /**
         * Set by start; stop calls back through it, so start must have run before stop.
         */
        private IMediaProjectionCallback callback;
        public void start(IMediaProjectionCallback callback) { this.callback = callback; }
        public void stop() throws RemoteException { callback.onStop(); }
    }

    /**
     * Reads the current reader's size; it needs the tool to have a reader, so it cannot be used
     * once capture has stopped.
     */
    private static int[] captureSize(SocScreenshotTool tool) {
        return new int[]{tool.imageReader.getWidth(), tool.imageReader.getHeight()};
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for at most 10 seconds and returns without error on timeout. Each
        // caller therefore asserts the condition itself afterwards or reads a file that must
        // exist.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    private static boolean saved(File image) {
        // decodeFile gives null for a missing or undecodable file, so true means a decodable image
        // was written.
        return BitmapFactory.decodeFile(image.getPath()) != null;
    }

    @After
    public void screenProducesRgba() {
        // The tool is a singleton and producerFormat is static, so formats changed by one test
        // would otherwise leak into the next.
        SocScreenshotTool.getInstance().defaultImageFormat = PixelFormat.RGBA_8888;
        DeviceScreen.producerFormat = PixelFormat.RGBA_8888;
    }

    private static byte[] head(File file, int n) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            // readNBytes may return fewer than n bytes for a short file, and the array comparison
            // then fails.
            return in.readNBytes(n);
        }
    }

    /** Runs a call on a thread of its own, as the game's scripts do, and hands back what it threw. */
    private static void onGameThread(Runnable call) throws Throwable {
        // A one-element array lets the lambda hand the throwable out, since a lambda cannot assign
        // to a local variable.
        Throwable[] thrown = new Throwable[1];
        Thread game = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        game.start();
        // Joining first means thrown is read only after the thread has finished writing it.
        game.join();
        if (thrown[0] != null) throw thrown[0];
    }

    @Test
    public void consentProjectionFramesAndStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // After setup, UnityPlayer.currentActivity refers to this activity, as SocMainActivityTest
        // checks, so the tool below is set up on it.
        Activity activity = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        // From target 34 a projection allows one virtual display; the size and orientation rebuilds make more.
        assertEquals(33, app.getApplicationInfo().targetSdkVersion);
        SocScreenshotTool tool = SocScreenshotTool.getInstance();
        tool.setup(UnityPlayer.currentActivity, 0);
        // Idling runs what setup posted to the main looper, after which the consent request
        // appears as a started activity for result.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(consent);
        // Granting consent must start the screenshot service. Robolectric only records started
        // services, so the service is then created and started by hand.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent("granted"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SocScreenshotService.class.getName(), start.getComponent().getClassName());
        ServiceController<SocScreenshotService> service =
                Robolectric.buildService(SocScreenshotService.class, start).create().startCommand(0, 1);
        // The started service must have put itself in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // The framework here gives no projection for the consent; this one stands in for the device's.
        tool.onMediaProjectionCreatedFromService(new MediaProjection(app, ReflectionHelpers.createNullProxy(IMediaProjection.class)));
        // Handing over a projection must create the virtual display and the reader; their size is
        // read once here for the checks below.
        assertNotNull(tool.virtualDisplay);
        int width = captureSize(tool)[0];
        int height = captureSize(tool)[1];

        File jpeg = new File(app.getCacheDir(), "async.jpg");
        // The asynchronous request is queued before any frame exists, so the synchronous capture
        // that follows finds no frame and must return false.
        tool.captureAndSaveAsync(jpeg.getPath());
        assertFalse(tool.captureAndSave(new File(app.getCacheDir(), "none.png").getPath()));
        DeviceScreen.show(Color.BLUE);
        await(() -> saved(jpeg));
        // The saved file must begin with the JPEG start-of-image marker FF D8, matching the .jpg
        // path.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head(jpeg, 2));

        DeviceScreen.show(Color.GREEN);
        File png = new File(app.getCacheDir(), "sync.png");
        assertTrue(tool.captureAndSave(png.getPath()));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head(png, 4));
        // The PNG must have the reader's full size and the shown colour at its centre.
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        assertEquals(height, saved.getHeight());
        assertEquals(width, saved.getWidth());
        assertEquals(Color.GREEN, saved.getPixel(width / 2, height / 2));
        // That capture took the waiting frame, so a request now is saved from the next one.
        File next = new File(app.getCacheDir(), "next.jpg");
        tool.captureAndSaveAsync(next.getPath());
        DeviceScreen.show(Color.RED);
        await(() -> saved(next));
        assertTrue(saved(next));

        // A factor of 0.5 halves both sides. A factor of 200 sets the width to 200 and scales the
        // height to match, so a 480 by 800 reader would become 200 by 333 with integer division. A
        // factor of 50 is expected to come out as a width of 90.
        tool.changeSizeFactor(0.5f);
        assertArrayEquals(new int[]{width / 2, height / 2}, captureSize(tool));
        tool.changeSizeFactor(200f);
        assertArrayEquals(new int[]{200, height * 200 / width}, captureSize(tool));
        tool.changeSizeFactor(50f);
        assertArrayEquals(new int[]{90, height * 90 / width}, captureSize(tool));

        OrientationEventListener orientation = tool.orientationChangeCallback;
        Object reader = tool.imageReader;
        orientation.onOrientationChanged(10);
        // An angle change while the display's rotation stays at 0 keeps the same reader; only
        // after the display reports ROTATION_90 does the next callback rebuild it.
        assertSame(reader, tool.imageReader);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        orientation.onOrientationChanged(90);
        assertNotSame(reader, tool.imageReader);

        // A screen in RGB_888 switches the reader to it; the request is kept for the next frame.
        DeviceScreen.producerFormat = PixelFormat.RGB_888;
        File switched = new File(app.getCacheDir(), "switched.png");
        tool.captureAndSaveAsync(switched.getPath());
        // getPlanes throws for this first blue frame because the reader still expects RGBA_8888.
        DeviceScreen.show(Color.BLUE);
        // The test waits until the request is present in savePaths before showing a second frame.
        // latest points at whichever reader set its listener last, so a rebuilt reader receives
        // that frame.
        await(() -> !tool.savePaths.isEmpty());
        DeviceScreen.show(Color.BLUE);
        await(() -> saved(switched));
        assertTrue(saved(switched));

        // A stop from another thread while a frame is read waits for it, and the frame is saved.
        File last = new File(app.getCacheDir(), "last.jpg");
        tool.captureAndSaveAsync(last.getPath());
        // The gate holds the next acquire inside the reader's synchronized read until it is
        // counted down; entered tells the test the read has begun.
        CountDownLatch gate = new CountDownLatch(1);
        DeviceScreen.hold = gate;
        DeviceScreen.show(Color.GREEN);
        assertTrue(DeviceScreen.entered.tryAcquire(10, TimeUnit.SECONDS));
        // stop runs on its own thread so that it can block on the held read without blocking the
        // test.
        Thread stopper = new Thread(tool::stop);
        stopper.start();
        // Half a second gives stop time to reach the read in progress. Had it closed the reader
        // instead, closed would be set, the held acquire would hand out no image, and last would
        // never be saved.
        stopper.join(500);
        gate.countDown();
        stopper.join();
        await(() -> saved(last));
        assertTrue(saved(last));
        // After stop, a size change must not build a new reader, and every capture field checked
        // below must be cleared.
        tool.changeSizeFactor(0.5f);
        assertNull(tool.imageReader);
        assertNull(tool.virtualDisplay);
        assertNull(tool.saveThreadHandler);
        assertNull(tool.orientationChangeCallback);
        // Stop must also stop the screenshot service, and after idling the tool's fragment must be
        // gone from the activity.
        assertEquals(SocScreenshotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("SocScreenshotFragment"));
    }

    @Test
    public void setupAgainAfterDeclineCapturesAndProjectionEndInBackgroundStops() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SocMainActivity> controller = Robolectric.buildActivity(SocMainActivity.class).setup();
        Activity activity = controller.get();
        SocScreenshotTool tool = SocScreenshotTool.getInstance();
        // setup is called off the main thread, as the game's scripts do; any exception it throws
        // fails the test.
        onGameThread(() -> tool.setup(activity, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Declining consent must leave the tool ready for a later setup, which the second call
        // checks by asking again.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        onGameThread(() -> tool.setup(activity, 0));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent("granted"));
        assertEquals(SocScreenshotService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Through the delegating proxy, stopping this projection reaches DeviceProjection.stop,
        // which calls the callback stored by start.
        MediaProjection projection = new MediaProjection(app, ReflectionHelpers.createDelegatingProxy(IMediaProjection.class, new DeviceProjection()));
        tool.onMediaProjectionCreatedFromService(projection);
        DeviceScreen.show(Color.GREEN);
        assertTrue(tool.captureAndSave(new File(app.getCacheDir(), "retry.png").getPath()));

        // The activity is paused, stopped and has saved its state, so the projection ends while
        // the game is in the background.
        controller.pause().stop().saveInstanceState(new Bundle());
        projection.stop();
        // Idling lets the stop notification run, after which the tool must have released its
        // reader.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tool.imageReader);
    }

    @Test
    public void rgb888FrameExpandsEveryPixel() {
        SocScreenshotTool tool = SocScreenshotTool.getInstance();
        // RGB_888 makes the conversion read three bytes per pixel; the @After method restores the
        // format.
        tool.defaultImageFormat = PixelFormat.RGB_888;
        // 8*8 pixels at 3 bytes make a 192-byte buffer whose last pixel starts at byte 189. A
        // green pixel at (7, 7) shows the conversion covered the whole buffer and not only a
        // prefix.
        Bitmap bitmap = tool.convertImageToBitmap(new Frame(8, 8, Color.GREEN, PixelFormat.RGB_888, PixelFormat.RGB_888));
        assertEquals(Color.GREEN, bitmap.getPixel(7, 7));
    }
}
