package com.raldanor.service.screen;

import android.graphics.Bitmap;

import com.raldanor.net.visitor.WebkeyVisitor;
import com.raldanor.screen.ImageListener;
import com.raldanor.wlog.WLog;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Streams captured frames as H.264 through MediaEncoder. Each encoded buffer goes out with one
 * trailing sequence byte taken from JitterControl.
 */
public class ImageListenerAvc implements ImageListener {

    private static final String LOGTAG = "ImageListenerAvc";
    private final WebkeyVisitor webkeyVisitor;
    private final JitterControl jitterControl;

    private Bitmap cachedBitmap;
    private Timer timer = new Timer();
    private boolean isScheduled = false;
    private Runnable onNewImageHandler;

    final Object cacheLock = new Object();
    final Object timerLock = new Object();

    private final MediaEncoder.EncoderCallback encoderCallback = new MediaEncoder.EncoderCallback() {
        @Override
        public void writeEncodedData(final ByteBuffer encodedData) {
            try {
                final byte sequenceNumber = jitterControl.newImage(System.currentTimeMillis());
                final int encodedSize = encodedData.remaining();
                // One extra byte holds the sequence number after the payload, e.g. 1200 encoded
                // bytes are sent as 1201.
                final byte[] data = new byte[encodedSize + 1];
                encodedData.get(data, 0, encodedSize);
                data[data.length - 1] = sequenceNumber;
                webkeyVisitor.send(data);
            } catch (Exception e) {
                WLog.e(LOGTAG, "failed to send image ", e);
            }
        }
    };
    private MediaEncoder mediaEncoder;

    public ImageListenerAvc(final WebkeyVisitor webkeyVisitor, final JitterControl jitterControl) {
        // A construction failure is only logged, and mediaEncoder then remains null: frames are
        // then dropped and tearDown has no encoder to stop.
        try {
            this.mediaEncoder = new MediaEncoder(encoderCallback);
        } catch (Exception e) {
            WLog.e(LOGTAG, "media encoder init error", e);
        }
        this.webkeyVisitor = webkeyVisitor;
        this.jitterControl = jitterControl;
        this.onNewImageHandler =  this::encodeFirstImage;
    }

    /**
     * Feeds the first image to the encoder several times so that it starts producing output,
     * then switches to the normal image handler.
     */
    private void encodeFirstImage() {
        // Runs four times. A failed attempt schedules at most one retry, because scheduleRetry
        // ignores calls while one is pending.
        for (int i = 0; i < 4; ++i) {
            if (!mediaEncoder.encodeImage(cachedBitmap)) {
                scheduleRetry();
            }
        }
        // Use the normal image handler from now on
        this.onNewImageHandler = this::encodeImage;
    }

    private void encodeImage() {
        if (!mediaEncoder.encodeImage(cachedBitmap)) {
            scheduleRetry();
        }
    }

    /**
     * This method is called by the screen capturing components when a new frame is captured.
     * The image is encoded as H.264 format and sent through the network channel.
     *
     * @param bitmap The bitmap contains the captured image.*/
    @Override
    public void onNewImage(final Bitmap bitmap) {
        if (mediaEncoder == null) {
            return;
        }
        // The newest frame always replaces the cached one, so a retry resends only the latest
        // frame. cacheLock is shared with the retry task so the cache and handler swap stay
        // consistent.
        synchronized (cacheLock) {
            setCache(bitmap);
            if (!jitterControl.channelIsFree()) {
                scheduleRetry();
            } else {
                onNewImageHandler.run();
            }
        }
    }

    @Override
    public void tearDown() {
        synchronized (timerLock) {
            // Stops the encoder before the timer null check, so a repeated tearDown still reaches
            // the encoder.
            if (mediaEncoder != null) {
                mediaEncoder.stop();
            }
            if (timer == null) {
                return;
            }

            timer.cancel();
            timer.purge();
            timer = null;
        }

        synchronized (cacheLock) {
            cleanCache();
        }
    }

    @Override
    public void onRestartStream() {
        synchronized (cacheLock) {
            // The next frame goes through encodeFirstImage again, priming the restarted stream.
            this.onNewImageHandler = this::encodeFirstImage;
        }
    }

    /**
     * Called from the retry task with cacheLock held. The cache is kept when the channel is busy
     * or encoding fails, so the same frame is tried again. It is cleared after a successful encode
     * or an exception.
     */
    private void resend() {
        try {
            if (!jitterControl.channelIsFree()) {
                scheduleRetry();
                return;
            }
            if(!mediaEncoder.encodeImage(cachedBitmap)) {
                scheduleRetry();
                return;
            }
            cleanCache();
        } catch (Exception e) {
            WLog.e(LOGTAG, "failed to send cached image ", e);
            cleanCache();
        }
    }

    /**
     * At most one retry is pending at a time. Nothing is scheduled once tearDown has nulled the
     * timer. The delay is whatever remains of the goal interval since the last send, or zero.
     */
    private void scheduleRetry() {
        synchronized (timerLock) {
            if (isScheduled) {
                return;
            }
            if (timer == null) {
                return;
            }
            isScheduled = true;
            final long estimatedDelay = jitterControl.estimatedDelay();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Holds cacheLock so onNewImage cannot replace cachedBitmap during resend.
                    synchronized (cacheLock) {
                        // Cleared first, so a resend that finds the channel busy can queue the
                        // next retry.
                        isScheduled = false;
                        if (cachedBitmap != null) {
                            resend();
                        }
                    }
                }
            }, estimatedDelay);
        }
    }

    private void setCache(Bitmap bitmap) {
        cachedBitmap = bitmap;
    }

    private void cleanCache() {
        cachedBitmap = null;
    }
}
