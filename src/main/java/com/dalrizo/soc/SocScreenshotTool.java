/*
 * Process-wide singleton that captures the screen to image files. setup attaches a headless
 * fragment, which gets consent. The service then creates the projection, and
 * onMediaProjectionCreatedFromService builds an ImageReader and virtual display sized from the
 * real display metrics and shortSideFactor. New frames, delivered on the main looper, set
 * isImageAvailable. Async save requests queue paths in savePaths. When both a frame and queued
 * paths exist, the paths are drained into one batch and posted to a save thread that is created on
 * first use. A rotation change or a format fallback rebuilds the reader and display, and stop
 * releases everything.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SocScreenshotTool
{
    /**
     * The enum holder creates the single SocScreenshotTool when getInstance is first called, with
     * the JVM's class initialization making that creation happen once.
     */
    private enum SocScreenshotToolEnum
    {
        INSTANCE;

        private final SocScreenshotTool instance;

        private SocScreenshotToolEnum()
        {
            instance = new SocScreenshotTool();
        }

        private SocScreenshotTool getInstance()
        {
            return instance;
        }
    }

    public static SocScreenshotTool getInstance()
    {
        return SocScreenshotToolEnum.INSTANCE.getInstance();
    }

    private Activity hostActivity;
    private SocScreenshotFragment screenshotFragment;
    /**
     * Set by the service callback. While it is null, createImageReaderAndVirtualDisplay returns
     * without building anything.
     */
    MediaProjection mediaProjection;
    VirtualDisplay virtualDisplay;
    /**
     * Replaced on every rebuild and set to null by stop. SaveImageRunnable checks for that null to
     * tell a stopped tool from a missing frame.
     */
    ImageReader imageReader;
    OrientationChangeCallback orientationChangeCallback;
    /**
     * Default display of the host activity. Its rotation and real metrics decide the capture size.
     */
    Display displayWindow;

    /**
     * The rebuild can overwrite this value, raising anything between 1 and 90 to exactly 90.
     */
    float shortSideFactor;

    /**
     * shortSide of 0 or less keeps full resolution. A value up to 1 scales both sides. A value
     * above 1 is the target short side in pixels, raised to at least 90. Calling setup again
     * stops the previous session and replaces its fragment, from any thread.
     */
    public void setup(Activity activity, float shortSide)
    {
        // Returning here leaves any previous session running untouched.
        if (activity == null)
        {
            Log.i("SocScreenShot","SocScreenshotTool Null Host Activity");
            return;
        }

        // The previous session is stopped before the new state is set; stop() queues the old
        // fragment's removal, and its later onDestroy leaves the new session alone.
        if (screenshotFragment != null)
        {
            stop();
        }

        isImageAvailable = false;

        shortSideFactor = shortSide;
        hostActivity = activity;
        displayWindow = hostActivity.getWindowManager().getDefaultDisplay();
        // Recording the rotation now gives the orientation listener a baseline to compare against.
        lastRotation = displayWindow.getRotation();

        screenshotFragment = new SocScreenshotFragment();
        // Reset so that a later stop in this session removes the new fragment itself.
        isFragmentDestroying = false;

        FragmentTransaction transaction = hostActivity.getFragmentManager().beginTransaction();
        transaction.add(screenshotFragment,"SocScreenshotFragment");
        // The commit runs later on the main thread, and the fragment's onActivityCreated then asks
        // for consent.
        transaction.commit();

        orientationChangeCallback = new OrientationChangeCallback(hostActivity);
        // Without an orientation sensor no listener is enabled, so rotating the device does not
        // rebuild the capture surface.
        if (orientationChangeCallback.canDetectOrientation())
        {
            orientationChangeCallback.enable();
        }
    }

    public void changeSizeFactor(float sizeFactor)
    {
        // Before a projection exists, the rebuild does nothing, so the new value only takes effect
        // when the projection arrives.
        shortSideFactor = sizeFactor;
        createImageReaderAndVirtualDisplay();
    }

    private class OrientationChangeCallback extends OrientationEventListener
    {
        public OrientationChangeCallback(Context context) { super(context); }

        @Override
        public void onOrientationChanged(int orientation)
        {
            int newRotation = displayWindow.getRotation();
            // Sensor angle changes arrive often, so a rebuild happens only when the display
            // rotation differs from lastRotation, which the rebuild refreshes. For example,
            // rotation 0 to 1 rebuilds with width and height swapped.
            if (newRotation != lastRotation)
            {
                Log.i("SocScreenShot","SocScreenshotTool onOrientationChanged from " + lastRotation + " to " + newRotation);
                createImageReaderAndVirtualDisplay();
            }
        }
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener
    {
        @Override
        public void onImageAvailable(ImageReader reader)
        {
            // Runs on the main looper given to the reader. It marks a frame as ready, then
            // immediately serves any queued async paths.
            isImageAvailable = true;
            postImageToBackground();
        }
    }

    /**
     * Returns null on any failure and closes the image in every case, so the reader's two-image
     * pool is freed.
     */
    public Bitmap convertImageToBitmap(Image image)
    {
        long startTime = System.currentTimeMillis();

        try
        {
            int width = image.getWidth();
            int height = image.getHeight();
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            //每个像素的间距
            int pixelStride = planes[0].getPixelStride();
            //总的间距
            int rowStride = planes[0].getRowStride();
            // Example: width 1080, pixelStride 4, rowStride 4352 give rowPadding 32.
            int rowPadding = rowStride - pixelStride * width;

            // The bitmap includes the padding columns (1080 + 32 / 4 = 1088 wide in the example),
            // so copyPixelsFromBuffer consumes whole rows.
            Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);

            // Expand RGB888 pixels to RGBA with opaque alpha
            if (defaultImageFormat == PixelFormat.RGB_888)
            {
                int size = bitmap.getWidth() * bitmap.getHeight() * 32;
                byte[] temp = new byte[size];
                // Every 3 input bytes fill 4 output bytes.
                for (int index = 0; index < buffer.capacity() / 3 * 4; index += 4)
                {
                    temp[index] = buffer.get(); // R
                    temp[index + 1] = buffer.get(); // G
                    temp[index + 2] = buffer.get(); // B
                    temp[index + 3] = (byte) 0XFF; // A

                }
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(temp));
            }
            else
            {
                bitmap.copyPixelsFromBuffer(buffer);
            }

            return bitmap;
        }
        catch (UnsupportedOperationException unsupportedException)
        {
            unsupportedException.printStackTrace();

            // Switches the reader format to RGB_888 and rebuilds. This call still returns null,
            // and later frames come in the new format, which stays for the rest of the process.
            if (unsupportedException.toString().contains("0x3"))
            {
                Log.i("SocScreenShot","SocScreenshotTool Change Format to RGB888");
                defaultImageFormat = PixelFormat.RGB_888;
                createImageReaderAndVirtualDisplay();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            image.close();
            long costTime = System.currentTimeMillis() - startTime;
            Log.i("SocScreenShot",
                    String.format("SocScreenshotTool convertImageToBitmap cost %dms", costTime));
        }

        return null;
    }

    /**
     * The extension picks the format: ".png" gives PNG and anything else gives JPEG. Returns false
     * for a null bitmap or any exception, and true otherwise.
     */
    public static boolean saveBitmap(Bitmap bitmap, String filePath, int quality)
    {
        if (bitmap == null)
        {
            return false;
        }

        long startTime = System.currentTimeMillis();

        try
        {
            // The check is case-sensitive, so "shot.PNG" is saved as JPEG.
            Bitmap.CompressFormat format = filePath.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

            try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(filePath)))
            {
                bitmap.compress(format, quality, bufferedOutputStream);
                bufferedOutputStream.flush();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally{
            long costTime = System.currentTimeMillis() - startTime;
            Log.i("SocScreenShot",
                    String.format("SocScreenshotTool saveBitmap to %s, cost %dms", filePath, costTime));
        }

        return true;
    }

    /**
     * Synchronous capture on the caller's thread. It needs a frame to have arrived since the last
     * one was consumed, and consumes it. Saves at quality 70.
     */
    public synchronized boolean captureAndSave(String filePath)
    {
        if (!isImageAvailable)
        {
            Log.i("SocScreenShot","SocScreenshotTool Current image is unavailable!");
            return false;
        }

        Image image = imageReader.acquireLatestImage();
        // The flag is cleared even when no image comes back, so the next attempt must wait for a
        // new frame.
        isImageAvailable = false;

        if (image == null)
        {
            return false;
        }

        Bitmap bitmap = convertImageToBitmap(image);
        if (bitmap == null)
        {
            return false;
        }

        boolean result = saveBitmap(bitmap, filePath, 70);
        // The bitmap is recycled only after the write, whatever its result.
        bitmap.recycle();
        return result;
    }

    /**
     * The path is queued even when no frame is ready, and is saved when the next frame arrives.
     * Two calls made before a frame are both written from that same frame.
     */
    public void captureAndSaveAsync(String filePath)
    {
        savePaths.add(filePath);
        postImageToBackground();
    }

    /**
     * One frame is saved to every path in the batch. A failure on one path does not stop the
     * others. The reader is used under the tool's lock, which stop() and the rebuild also take; a
     * batch that gets no frame waits for the next one, unless the tool has stopped.
     */
    public class SaveImageRunnable implements Runnable
    {
        ArrayList<String> paths;
        public SaveImageRunnable(ArrayList<String> paths)
        {
            this.paths = paths;
        }

        @Override
        public void run()
        {
            Bitmap bitmap;
            // The lock covers only acquiring and converting the frame. File writes happen outside
            // it, so stop and the rebuild are not held up by disk I/O.
            synchronized (SocScreenshotTool.this)
            {
                Image image = imageReader == null ? null : imageReader.acquireLatestImage();
                if (image == null)
                {
                    Log.i("SocScreenShot",
                            String.format("SocScreenshotTool run image is null, thread name:%s", Thread.currentThread().getName()));
                    // A null reader means the tool has stopped, so the paths are dropped.
                    // Otherwise they are queued again and posted with the next frame.
                    if (imageReader != null)
                    {
                        savePaths.addAll(paths);
                    }
                    return;
                }

                bitmap = convertImageToBitmap(image);
                if (bitmap == null)
                {
                    Log.i("SocScreenShot",
                            String.format("SocScreenshotTool run bitmap is null, thread name:%s", Thread.currentThread().getName()));
                    // This also covers the format fallback, where the first frame fails and the
                    // batch waits for one in the new format.
                    savePaths.addAll(paths);
                    return;
                }
            }

            for (int i = 0; i < paths.size(); i++)
            {
                // Each path is written separately, and a failed save only logs.
                SocScreenshotTool.saveBitmap(bitmap, paths.get(i), 70);
            }

            bitmap.recycle();
        }
    }

    /**
     * Called from the main-thread frame listener and from any thread through captureAndSaveAsync.
     * It acts only when a frame is ready and paths are waiting.
     */
    private void postImageToBackground()
    {
        if (!isImageAvailable)
        {
            Log.i("SocScreenShot",
                    String.format("SocScreenshotTool image is unavailable thread name:%s", Thread.currentThread().getName()));
            return;
        }

        if (savePaths.isEmpty())
        {
            return;
        }

        // Clearing the flag before draining the queue makes one frame serve exactly one batch.
        isImageAvailable = false;

        // Get all request paths
        ArrayList<String> paths = new ArrayList<>();
        while (true)
        {
            String path = savePaths.poll();
            if (path == null)
            {
                break;
            }

            paths.add(path);
        }

        Log.i("SocScreenShot",
                String.format("SocScreenshotTool postImageToBackground count:%d thread name:%s", paths.size(), Thread.currentThread().getName()));

        // The thread is created on first use and created again after stop has cleared the handler.
        if (saveThreadHandler == null)
        {
            saveThread = new HandlerThread("SocSaveImageThread");
            saveThread.start();
            saveThreadHandler = new Handler(saveThread.getLooper());
        }

        // Batches run one at a time on the save thread, in the order they were posted.
        saveThreadHandler.post(new SaveImageRunnable(paths));
    }

    boolean isPaused;

    public void onPause()
    {
        Log.i("SocScreenShot","SocScreenshotTool onPause");

        isPaused = true;
    }

    public void onResume()
    {
        Log.i("SocScreenShot","SocScreenshotTool onResume");

        isPaused = false;
    }

    /**
     * Releases the reader, display, save thread and service, drops the projection, and clears
     * pending paths.
     */
    public synchronized void stop()
    {
        Log.i("SocScreenShot","SocScreenshotTool stop");

        isPaused = true;
        isImageAvailable = false;

        savePaths.clear();

        if (orientationChangeCallback != null)
        {
            orientationChangeCallback.disable();
            orientationChangeCallback = null;
        }
        
        if (virtualDisplay != null)
        {
            // The display is released before the reader closes, so it stops drawing into the
            // reader's surface first.
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (imageReader != null)
        {
            imageReader.close();
            imageReader = null;
        }
        // Only the reference is cleared here; the projection object is not stopped.
        mediaProjection = null;

        if (saveThreadHandler != null)
        {
            // Queued batches are removed before the thread is told to quit.
            saveThreadHandler.removeCallbacksAndMessages(null);
            saveThreadHandler = null;
        }

        if (saveThread != null &&  saveThread.isAlive())
        {
            saveThread.quitSafely();
            saveThread = null;
        }

        if (hostActivity != null)
        {
            // When stop comes from onFragmentDestroy, the fragment is already being destroyed, so
            // no removal transaction is sent.
            if (!isFragmentDestroying)
            {
                if (screenshotFragment != null)
                {
                    // The projection may end while the game is stopped, after its state was saved.
                    hostActivity.getFragmentManager().beginTransaction().remove(screenshotFragment).commitAllowingStateLoss();
                    isFragmentDestroying = false;
                }
            }

            screenshotFragment = null;

            // Stop service
            hostActivity.stopService(new Intent(hostActivity.getApplicationContext(), SocScreenshotService.class));
            hostActivity = null;
        }
    }

    boolean isFragmentDestroying;
    /**
     * After setup has replaced the fragment, the old fragment's onDestroy does not match
     * screenshotFragment and returns here, leaving the new session alone.
     */
    public void onFragmentDestroy(SocScreenshotFragment fragment)
    {
        if (fragment != screenshotFragment)
        {
            return;
        }
        isFragmentDestroying = true;
        stop();
    }

    public void onPermissionGrantedFromFragment(Intent resultData)
    {
        // The consent Intent travels as the "data" extra that the service checks for.
        Intent intent = new Intent(hostActivity.getApplicationContext(), SocScreenshotService.class);
        intent.putExtra("data",resultData);

        Log.i("SocScreenShot","SocScreenshotTool startService");
        hostActivity.startService(intent);
    }

    /**
     * Called from the service's onStartCommand. A null projection is ignored.
     */
    public void onMediaProjectionCreatedFromService(MediaProjection mediaProjection)
    {
        if (mediaProjection == null)
            return;

        this.mediaProjection = mediaProjection;
        // From Android 14 (target 34) a callback must be registered before the first virtual
        // display is created. When the system ends the projection, capture stops with it.
        mediaProjection.registerCallback(new MediaProjection.Callback()
        {
            @Override
            public void onStop()
            {
                // Runs on the main looper and releases the reader, display, thread and service.
                stop();
            }
        }, new Handler(Looper.getMainLooper()));
        createImageReaderAndVirtualDisplay();
    }

    /**
     * A concurrent queue, because paths are added from any thread and drained on the main thread.
     */
    ConcurrentLinkedQueue<String> savePaths = new ConcurrentLinkedQueue<>();
    HandlerThread saveThread;
    Handler saveThreadHandler;
    boolean isImageAvailable;
    int lastRotation;
    /**
     * Starts as RGBA_8888 and changes at most once, to RGB_888, through the fallback. Because the
     * tool is a singleton, the choice carries over to later setup calls.
     */
    int defaultImageFormat = PixelFormat.RGBA_8888;
    /**
     * Synchronized with stop and the save runnable. It rebuilds both objects from scratch whenever
     * the projection, rotation, size or format changes.
     */
    private synchronized void createImageReaderAndVirtualDisplay()
    {
        if (mediaProjection == null)
        {
            return;
        }

        isImageAvailable = false;

        if (virtualDisplay != null)
        {
            virtualDisplay.release();
        }

        if (imageReader != null)
        {
            imageReader.close();
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Real metrics include the system bars and follow the current rotation.
        displayWindow.getRealMetrics(displayMetrics);
        lastRotation = displayWindow.getRotation();

        int density = displayMetrics.densityDpi;
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Examples with 1080x2400 metrics. A factor of 0.5 gives 540x1200. A factor of 720 gives
        // 720x1600. A factor of 50 is raised to 90 and gives 90x200. In landscape, 2400x1080 with
        // a factor of 720 gives 1600x720.
        if (shortSideFactor > 0)
        {
            if (shortSideFactor <= 1)
            {
                width = (int) (width * shortSideFactor);
                height = (int) (height * shortSideFactor);
            }
            else
            {
                if (shortSideFactor < 90)
                {
                    shortSideFactor = 90;
                }

                if (width < height)
                {
                    width = (int)shortSideFactor;
                    // Multiplying before dividing keeps integer precision; the result is
                    // truncated. For example, 2400 * 720 / 1080 = 1600.
                    height = displayMetrics.heightPixels * width / displayMetrics.widthPixels;
                }
                else
                {
                    height = (int)shortSideFactor;
                    width = displayMetrics.widthPixels * height / displayMetrics.heightPixels;
                }
            }
        }

        // Frame callbacks arrive on the main looper. This line needs hostActivity to still be set.
        Handler screenshotHandler = new Handler(hostActivity.getApplicationContext().getMainLooper());
        // Allowing two images lets acquireLatestImage throw away the older frame and return the
        // newest.
        imageReader = ImageReader.newInstance(width, height, defaultImageFormat, 2);
        imageReader.setOnImageAvailableListener(new ImageAvailableListener(), screenshotHandler);

        Log.i("SocScreenShot",
                "SocScreenshotTool init VirtualDisplay Width:" + width + " Height:" + height + " DPI:" + density);

        virtualDisplay =
                mediaProjection.createVirtualDisplay(
                        "SocScreenshot",
                        width, height, density,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                        imageReader.getSurface(), null, null);
    }
}
