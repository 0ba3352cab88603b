/*
 * Sends captured frames as JPEG messages, each followed by an 8-byte big-endian send time and a
 * 1-byte sequence number from JitterControl. When JitterControl reports the channel busy, only the
 * newest bitmap is cached and a single timer task is scheduled for the estimated delay; that task
 * resends the cached bitmap or schedules itself again. cacheLock guards the cached bitmap and the
 * sending path, while timerLock guards the timer and the scheduled flag; after tearDown no new
 * retries are scheduled.
 */
package com.raldanor.service.screen;

import android.graphics.Bitmap;

import com.raldanor.net.visitor.WebkeyVisitor;
import com.raldanor.screen.ImageListener;
import com.raldanor.wlog.WLog;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class ImageListenerJpeg implements ImageListener {

    private static final String LOGTAG = "ImageListenerJpeg";
    private final WebkeyVisitor webkeyVisitor;
    private final JitterControl jitterControl;

    private Bitmap cachedBitmap;
    long time;
    /**
     * Reused buffer for the send time, rewritten by timeToBytes before every send.
     */
    byte[] timeBytes = new byte[8];
    private Timer timer = new Timer();
    private boolean isScheduled = false;

    final Object cacheLock = new Object();
    final Object timerLock = new Object();

    public ImageListenerJpeg(final WebkeyVisitor webkeyVisitor, final JitterControl jitterControl) {
        this.webkeyVisitor = webkeyVisitor;
        this.jitterControl = jitterControl;
    }

    /**
     * @param bitmap The image is encoded in JPEG and sent through the network channel.*/
    @Override
    public void onNewImage(final Bitmap bitmap) {
        synchronized (cacheLock) {
            if (!jitterControl.channelIsFree()) {
                // A newer frame overwrites any bitmap still waiting, so at most one frame is
                // pending.
                setCache(bitmap);
                scheduleRetry();
            } else {
                try {
                    // time and timeBytes are refreshed before newImage, so the time passed to
                    // JitterControl matches the trailer bytes.
                    updateCurrentTime();
                    final byte sequenceNumber = jitterControl.newImage(time);
                    final ByteArrayOutputStream jpegOs = encodeBitmap(bitmap);
                    // The message ends with a nine-byte trailer: eight time bytes, then the
                    // sequence byte.
                    jpegOs.write(timeBytes);
                    jpegOs.write(sequenceNumber);
                    webkeyVisitor.send(jpegOs.toByteArray());
                } catch (Exception e) {
                    WLog.e(LOGTAG, "failed to send image ", e);
                }
            }
        }
    }

    @Override
    public void tearDown() {
        // The locks are taken in turn, not nested, unlike onNewImage, which holds cacheLock and
        // then takes timerLock inside scheduleRetry.
        synchronized (timerLock) {

            if (timer == null) {
                // A repeated tearDown returns here and skips the cache cleanup.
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

    /**
     * Runs only from the timer task, with cacheLock held; a busy channel keeps the bitmap cached
     * and reschedules, while a send or a failure clears it.
     */
    private void resend() {
        try {

            if (!jitterControl.channelIsFree()) {
                scheduleRetry();
                return;
            }

            updateCurrentTime();
            final byte sequenceNumber = jitterControl.newImage(time);
            final ByteArrayOutputStream jpegOs = encodeBitmap(cachedBitmap);
            jpegOs.write(timeBytes);
            jpegOs.write(sequenceNumber);
            webkeyVisitor.send(jpegOs.toByteArray());
        } catch (Exception e) {
            WLog.e(LOGTAG, "failed to send cached image ", e);
        }
        cleanCache();
    }

    /**
     * isScheduled keeps at most one task pending; the delay is read when the task is scheduled,
     * not when it runs.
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
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (cacheLock) {
                        // Cleared first, so a resend that finds the channel busy can queue the
                        // next retry.
                        isScheduled = false;
                        if (cachedBitmap != null) {
                            resend();
                        }
                    }
                }
            }, jitterControl.estimatedDelay());
        }
    }

    private void setCache(Bitmap bitmap) {
        cachedBitmap = bitmap;
    }

    private void cleanCache() {
        cachedBitmap = null;
    }

    private void updateCurrentTime(){
        time = System.currentTimeMillis();
        timeToBytes();
    }

    /**
     * Writes time big-endian, lowest byte last: a time of 258 gives bytes 0,0,0,0,0,0,1,2.
     */
    private void timeToBytes() {
        long ttime = time;
        for(int l=7; l>=0; l--) {
            timeBytes[l] = (byte) (ttime & 0xFF);
            ttime >>= 8;
        }
    }

    private ByteArrayOutputStream encodeBitmap (final Bitmap bitmap) {
        final ByteArrayOutputStream jpegOs = new ByteArrayOutputStream();
        // Quality 50 on the 0 to 100 scale of Bitmap.compress, written into an in-memory stream
        // that the trailer is then appended to.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, jpegOs);
        return jpegOs;
    }

    @Override
    public void onRestartStream() {
        // nothing to restart for JPEG streams
    }
}
