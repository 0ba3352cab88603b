package com.raldanor.service.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.raldanor.WebkeyApplication;
import com.raldanor.screen.ImageListener;
import com.raldanor.screen.ScreenViewPermissionMgr;
import com.raldanor.wlog.WLog;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Captures the screen while at least one ImageListener is added, and hands every frame to the
 * listeners: with MediaProjection from the consent intent ScreenViewPermissionMgr stored, or with
 * su's screencap when root was granted instead.
 */
public class ScreenCapturer implements ImageReader.OnImageAvailableListener {
    private static final String LOGTAG = "ScreenCapturer";

    private static ScreenCapturer instance;

    private final Context context;
    private final List<ImageListener> imageListeners = new CopyOnWriteArrayList<>();
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private HandlerThread handlerThread;
    private volatile Thread rootCapture;

    private ScreenCapturer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ScreenCapturer getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenCapturer(context);
        }
        return instance;
    }

    public synchronized void addImageListener(ImageListener imageListener) {
        imageListeners.add(imageListener);
        if (mediaProjection == null && (rootCapture == null || !rootCapture.isAlive())) {
            start();
        }
    }

    public synchronized void removeImageListener(ImageListener imageListener) {
        imageListeners.remove(imageListener);
        if (imageListeners.isEmpty()) {
            stop();
        }
    }

    private void start() {
        Intent permissionIntent = WebkeyApplication.getScreenPermissionIntentStorage().get();
        if (permissionIntent == null) {
            if (ScreenViewPermissionMgr.getInstance(context).permissionIsGranted()) {
                startRootCapture();
            } else {
                WLog.w(LOGTAG, "No screen view permission");
            }
            return;
        }
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, (Intent) permissionIntent.clone());
        } catch (Exception e) {
            WLog.e(LOGTAG, "Failed to get media projection", e);
        }
        if (mediaProjection == null) {
            WLog.w(LOGTAG, "Media projection is not available");
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        handlerThread = new HandlerThread(LOGTAG);
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this, handler);
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                WLog.d(LOGTAG, "Media projection stopped");
            }
        }, handler);
        virtualDisplay = mediaProjection.createVirtualDisplay(LOGTAG, metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
    }

    private void startRootCapture() {
        rootCapture = new Thread(() -> {
            while (rootCapture == Thread.currentThread()) {
                try {
                    Process su = Runtime.getRuntime().exec(new String[]{"su", "-c", "screencap -p"});
                    Bitmap bitmap = BitmapFactory.decodeStream(su.getInputStream());
                    su.waitFor();
                    if (bitmap == null) {
                        break;
                    }
                    onNewFrame(bitmap);
                } catch (Exception e) {
                    WLog.e(LOGTAG, "Root screen capture failed", e);
                    break;
                }
            }
        }, LOGTAG);
        rootCapture.start();
    }

    private void stop() {
        rootCapture = null;
        if (mediaProjection == null) {
            return;
        }
        virtualDisplay.release();
        mediaProjection.stop();
        imageReader.close();
        handlerThread.quitSafely();
        mediaProjection = null;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        Bitmap bitmap;
        try {
            // Rows may be padded: copy the padded width, then crop to the image.
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            if (bitmap.getWidth() != image.getWidth()) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, image.getWidth(), image.getHeight());
            }
        } finally {
            image.close();
        }
        onNewFrame(bitmap);
    }

    public void onNewFrame(Bitmap bitmap) {
        for (ImageListener imageListener : imageListeners) {
            imageListener.onNewImage(bitmap);
        }
    }
}
