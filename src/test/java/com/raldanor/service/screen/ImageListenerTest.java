package com.raldanor.service.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;

import com.raldanor.AppHost;
import com.raldanor.net.visitor.WebkeyVisitor;
import com.raldanor.screen.ImageListener;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/** How the JPEG and H.264 listeners send the frames they are given. */
@RunWith(RobolectricTestRunner.class)
public class ImageListenerTest {
  private final List<byte[]> sent = new CopyOnWriteArrayList<>();
  private final WebkeyVisitor visitor = new WebkeyVisitor("visitor-1", null, null) {
    @Override
    public void send(byte[] data) {
      sent.add(data);
    }
  };

  private static Bitmap redFrame() {
    Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
    frame.eraseColor(Color.RED);
    return frame;
  }

  private void awaitSent() throws InterruptedException {
    for (int i = 0; i < 100 && sent.isEmpty(); i++) {
      Thread.sleep(50);
    }
  }

  @Test
  public void withoutAnEncoderH264FramesAreDroppedAndTheStreamStops() {
    ImageListener listener = new ImageListenerAvc(visitor, new JitterControl());
    listener.onNewImage(redFrame());
    listener.tearDown();
    assertTrue(sent.isEmpty());
  }

  @Test
  public void aFrameHeldByABusyChannelGoesOutOnceItFrees() throws Exception {
    AppHost.addEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    for (boolean avc : new boolean[] {false, true}) {
      AtomicBoolean free = new AtomicBoolean();
      JitterControl busyUntilFreed = new JitterControl() {
        @Override
        public boolean channelIsFree() {
          return free.get();
        }
      };
      ImageListener listener = avc ? new ImageListenerAvc(visitor, busyUntilFreed) : new ImageListenerJpeg(visitor, busyUntilFreed);
      listener.onNewImage(redFrame());
      // the retries find the channel busy
      Thread.sleep(300);
      assertTrue(sent.isEmpty());
      free.set(true);
      awaitSent();
      listener.tearDown();
      assertFalse("avc " + avc, sent.isEmpty());
      sent.clear();
    }
  }

  /** The stand-in encoder's flexible input Image: NV12 with rows padded to 40 bytes over the input buffer. */
  @Implements(MediaCodec.class)
  public static class PaddedNv12InputImage extends ShadowMediaCodec {
    @Implementation
    protected Image getInputImage(int index) {
      ByteBuffer buffer = getBuffer(true, index);
      Image.Plane[] planes = {plane(buffer, 0, 1), plane(buffer, 40 * 24, 2), plane(buffer, 40 * 24 + 1, 2)};
      return new Image() {
        @Override public int getFormat() { return 0x23; }
        @Override public int getWidth() { return 32; }
        @Override public int getHeight() { return 24; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
      };
    }

    private static Image.Plane plane(ByteBuffer buffer, int offset, int pixelStride) {
      ByteBuffer planeBuffer = ((ByteBuffer) buffer.duplicate().position(offset)).slice();
      return new Image.Plane() {
        @Override public int getRowStride() { return 40; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return planeBuffer; }
      };
    }
  }

  @Test
  @Config(shadows = PaddedNv12InputImage.class)
  public void flexibleInputKeepsTheImagesRowAndPixelStrides() throws Exception {
    AppHost.addEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
    ImageListener listener = new ImageListenerAvc(visitor, new JitterControl());
    listener.onNewImage(redFrame());
    awaitSent();
    listener.tearDown();
    byte[] encoded = sent.get(0);
    // red: Y 82 on each 32-byte row and not in the padding, then U 90 and V 240 interleaved
    assertEquals(82, encoded[31] & 0xff);
    assertEquals(0, encoded[32]);
    assertEquals(82, encoded[40] & 0xff);
    for (int i = 40 * 24; i < 40 * 24 + 32; i += 2) {
      assertEquals(90, encoded[i] & 0xff);
      assertEquals(240, encoded[i + 1] & 0xff);
    }
  }
}
