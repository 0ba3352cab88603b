package com.raldanor.screenmonitoring;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.raldanor.harbor.client.HarborClient;
import com.raldanor.screen.ImageListener;
import com.raldanor.service.screen.ScreenCapturer;
import com.raldanor.wlog.WLog;

import java.io.ByteArrayOutputStream;

/**
 * While periodic sending is on, keeps the latest frame of the screen capturer and sends it as a
 * JPEG screenshot to the harbor once a period, as long as the harbor is connected.
 */
public class MonitoringManager implements ImageListener {

    private static final String LOGTAG = "MonitoringManager";

    private static final long PERIOD = 30 * 1000;

    private static final int JPEG_QUALITY = 50;

    private final Context context;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private volatile boolean harborConnected;

    private volatile Bitmap lastFrame;

    private boolean sending;

    public MonitoringManager(Context context) {
        this.context = context;
    }

    public void setHarborConnected() {
        harborConnected = true;
    }

    public void setHarborDisconnected() {
        harborConnected = false;
    }

    public synchronized void startPeriodicSending() {
        if (sending) {
            return;
        }
        WLog.d(LOGTAG, "start periodic sending");
        sending = true;
        ScreenCapturer.getInstance(context).addImageListener(this);
        handler.postDelayed(sendScreenshot, PERIOD);
    }

    public synchronized void stopPeriodicSending() {
        if (!sending) {
            return;
        }
        WLog.d(LOGTAG, "stop periodic sending");
        sending = false;
        handler.removeCallbacks(sendScreenshot);
        ScreenCapturer.getInstance(context).removeImageListener(this);
        lastFrame = null;
    }

    private final Runnable sendScreenshot = new Runnable() {
        @Override
        public void run() {
            Bitmap frame = lastFrame;
            if (harborConnected && frame != null) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
                HarborClient.getInstance(context).sendScreenshot(jpeg.toByteArray());
            }
            handler.postDelayed(this, PERIOD);
        }
    };

    @Override
    public void onNewImage(Bitmap bitmap) {
        lastFrame = bitmap;
    }

    @Override
    public void tearDown() {
    }

    @Override
    public void onRestartStream() {
    }
}
