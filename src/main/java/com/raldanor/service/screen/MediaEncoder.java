/*
 * Encodes Android bitmaps to H.264 with MediaCodec and hands each encoded buffer to an
 * EncoderCallback. The constructor picks the first encoder that lists video/avc and one of its YUV
 * 4:2:0 color formats, but the codec itself is created on the first encodeImage and recreated
 * whenever the bitmap size changes. Each encodeImage converts the ARGB pixels to YUV through a
 * native library, queues at most one input frame, then waits for a single output buffer and passes
 * it to the callback on the caller's thread. All codec use is serialized on one lock, and after
 * stop the next encodeImage starts a fresh codec.
 */
package com.raldanor.service.screen;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.raldanor.wlog.WLog;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaEncoder {

    private static final String LOGTAG = "MediaEncoder";

    private static final String MIME_TYPE = "video/avc";

    private final EncoderCallback encoderCallback;
    private final MediaCodecInfo mediaCodecInfo;
    private final int mediaCodecColorFormat;
    private MediaFormat mediaFormat;
    private MediaCodec mediaCodec;
    private final MediaCodec.BufferInfo bufferInfo;

    /**
     * Serializes encodeImage and stop, so the codec is not released while a frame is being fed or
     * drained.
     */
    private final Object lock = new Object();

    static {
        // Supplies the two native conversion methods; loaded once when the class is initialized.
        System.loadLibrary("yuv-jni");
    }

    /**
     * Throws if no AVC encoder or supported color format exists; no codec is created or started
     * here.
     */
    public MediaEncoder(final EncoderCallback encoderCallback) throws Exception {
        if (encoderCallback == null) {
            throw new IllegalArgumentException();
        }
        this.encoderCallback = encoderCallback;
        this.mediaCodecInfo = selectCodec();
        this.mediaCodecColorFormat = selectColorFormat();
        this.mediaFormat = null;
        this.mediaCodec = null;
        this.bufferInfo = new MediaCodec.BufferInfo();
    }

    public boolean encodeImage(final Bitmap bitmap) {
        synchronized (lock) {

            try {
                // Creates the codec on first use or after a size change; an IOException from
                // creation makes this frame fail with false.
                checkAndReconfigureCodec(bitmap.getWidth(), bitmap.getHeight());
            } catch (IOException e) {
                WLog.e(LOGTAG, "failed to configure the codec", e);
                return false;
            }

            // Waits up to 100 ms for an input buffer; if none frees up, no frame is queued but
            // pending output is still drained below.
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(100000);
            if (inputBufferIndex >= 0) {
                final int capacity;
                // The flexible format is written through the buffer's Image planes; semi-planar
                // and planar formats are written as raw bytes.
                if (mediaCodecColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                    capacity = handleYUVImageFormat(inputBufferIndex, bitmap);
                } else {
                    capacity = handleYUV420DirectFeeding(inputBufferIndex, bitmap);
                }
                final long presentationUs = System.nanoTime() / 1000; // Sampling timestamp
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, capacity, presentationUs, 0);
            }

            // Only the first real output buffer is consumed per call; further output the codec
            // produces waits for a later encodeImage, while buffer-changed and format-changed
            // statuses just loop again.
            for (;;) {
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 100000);
                switch (outputBufferIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        WLog.w(LOGTAG, "Reading output frame timed out");
                        return false;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        // Subsequent data will conform to this new format.
                        WLog.d(LOGTAG, "Output format change detected");
                        break;
                    default:
                        ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
                        // Narrows the buffer to the bytes bufferInfo marks as valid, so
                        // remaining() in the callback equals bufferInfo.size.
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        // The callback must copy what it needs before returning, because the
                        // buffer is cleared and released to the codec right after.
                        encoderCallback.writeEncodedData(outputBuffer);
                        outputBuffer.clear();
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        return true;
                }
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            if (mediaCodec != null) {
                // Stopped and released under the lock; the null makes checkAndReconfigureCodec
                // build a new codec next time.
                mediaCodec.flush();
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec = null;
                WLog.d(LOGTAG, "mediaCodec is stopped");
            }
        }
    }

    private static MediaCodecInfo selectCodec() throws Exception {
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                // The first encoder in list order that lists video/avc, compared
                // case-insensitively, wins.
                if (type.equalsIgnoreCase(MIME_TYPE)) {
                    WLog.d(LOGTAG, "Media codec " + codecInfo.getName() + " will be used");
                    return codecInfo;
                }
            }
        }
        throw new Exception("No codec found for mime-type: " + MIME_TYPE);
    }

    private int selectColorFormat() throws Exception {
        // One slot per accepted format, in preference order semi-planar, planar, flexible; -1
        // marks a format the codec did not list.
        int[] result = new int[] {-1, -1, -1};

        final MediaCodecInfo.CodecCapabilities capabilitiesForType = mediaCodecInfo.getCapabilitiesForType(MIME_TYPE);
        for(int cap : capabilitiesForType.colorFormats) {
            switch (cap) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    result[0] = cap;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    result[1] = cap;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                    result[2] = cap;
                    break;
            }
            WLog.d(LOGTAG, "[" + mediaCodecInfo.getName() + "] supports color format: " + cap);
        }

        // Preference follows the slot order, not the order the codec lists its formats: a codec
        // offering planar and semi-planar gets semi-planar.
        if (result[0] >= 0) {
            WLog.d(LOGTAG, "Semi-planar color format is chosen.");
            return result[0];
        } else if (result[1] >= 0) {
            WLog.d(LOGTAG, "Planar color format is chosen.");
            return result[1];
        } else if (result[2] >= 0) {
            WLog.d(LOGTAG, "Flexible color format is chosen.");
            return result[2];
        } else {
            throw new Exception("No supported color format found for mime-type:" + MIME_TYPE);
        }
    }

    private void checkAndReconfigureCodec(final int width, final int height) throws IOException {
        if (mediaCodec != null) {
            final int lastWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            final int lastHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // Same size keeps the running codec; a different size stops it here, with stop
            // re-entering the lock already held, which Java monitors allow, and a new one is
            // configured below.
            if (lastWidth == width && lastHeight == height) {
                return;
            }
            stop();
        }

        WLog.d(LOGTAG, "Reconfiguring the video encoder for " + width + "x" + height);
        mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // 512,000 bits per second, a nominal 10 frames per second and a key frame interval of 60
        // seconds, the unit MediaFormat uses for this key.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 512000);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 60);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mediaCodecColorFormat);

        mediaCodec = MediaCodec.createByCodecName(mediaCodecInfo.getName());
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        WLog.d(LOGTAG, "Media codec is started");
    }


    private int handleYUV420DirectFeeding(int inputBufferIndex, Bitmap bitmap) {
        // Width and height come from the format just configured from this bitmap, so they equal
        // its size.
        final int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        final int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
        final int capacity = inputBuffer.capacity();
        inputBuffer.clear();

        int[] imgArray = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(imgArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        byte[] data = null;
        // Only the two byte layouts are handled here; the flexible format goes through
        // handleYUVImageFormat.
        switch (mediaCodecColorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                data = ARGBToYUV420Planar(imgArray, width, height);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                data = ARGBToYUV420SemiPlanar(imgArray, width, height);
                break;
        }
        if (data != null) {
            // ByteBuffer.put throws BufferOverflowException if the converted frame exceeds the
            // buffer capacity.
            inputBuffer.put(data);
        }

        return capacity;
    }

    private int handleYUVImageFormat(int inputBufferIndex, Bitmap bitmap) {
        final int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        final int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
        final int capacity = inputBuffer.capacity();
        // The Image view exposes the codec's own plane layout, with its row and pixel strides.
        Image image = mediaCodec.getInputImage(inputBufferIndex);
        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];

        int[] imgArray = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(imgArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // The I420 array holds the Y plane, then U, then V, each chroma plane at half size rounded
        // up.
        byte[] data = ARGBToYUV420Planar(imgArray, width, height);
        int ysize = width * height;
        // Example for 5x3: ysize 15, each chroma plane 3x2 so usize 6; U starts at 15 and V at 21.
        int usize = (width + 1) / 2 * ((height + 1) / 2);

        putPlane(yPlane, data, 0, width, height);
        putPlane(uPlane, data, ysize, (width + 1) / 2, (height + 1) / 2);
        putPlane(vPlane, data, ysize + usize, (width + 1) / 2, (height + 1) / 2);

        return capacity;
    }

    /**
     * Copies a width x height block of I420 bytes into a plane, whose rows may be padded (row
     * stride) and whose chroma samples may be interleaved with the other chroma plane (pixel
     * stride 2).
     */
    private static void putPlane(Image.Plane plane, byte[] data, int offset, int width, int height) {
        ByteBuffer buffer = plane.getBuffer();
        final int rowStride = plane.getRowStride();
        final int pixelStride = plane.getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // data is read in order while the target skips row padding and, with pixel stride
                // 2, every other byte: row 1, column 3 with row stride 8 goes to index 14.
                buffer.put(row * rowStride + col * pixelStride, data[offset++]);
            }
        }
    }

    /**
     * Convert from ARGB to YUV420SemiPlanar (NV12 pixel format)
     * @param src The source ARGB pixel array.
     * @param srcWidth The width of the source image.
     * @param srcHeight The height of the source image.
     */
    private native byte[] ARGBToYUV420SemiPlanar(int[] src, int srcWidth, int srcHeight);
    /**
     * Convert from ARGB to YUV420Planar (I420 pixel format)
     */
    private native byte[] ARGBToYUV420Planar(int[] src, int srcWidth, int srcHeight);


    /**
     * Invoked on the thread that calls encodeImage, while the encoder's lock is held.
     */
    public interface EncoderCallback {
        /**
         * Called when media codec generates an output byte array.
         */
        void writeEncodedData(ByteBuffer encodedData);
    }
}
