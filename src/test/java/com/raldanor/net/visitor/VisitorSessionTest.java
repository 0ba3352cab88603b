package com.raldanor.net.visitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldanor.AppHost;
import com.raldanor.R;
import com.raldanor.WebkeyApplication;
import com.raldanor.harbor.client.HRPCProto;
import com.raldanor.service.BackgroundService;
import com.raldanor.service.pointer.PointerService;
import com.raldanor.service.screen.ScreenCapturer;
import com.raldanor.ui.main.MainActivity;
import com.raldanor.ui.main.VisitorView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import stubserver.StubServer;
import stubserver.Visitors;

/**
 * A visitor relayed by the stub harbor to the app that MainActivity and its
 * BackgroundService connected.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitorSessionTest {
  private static final String VISITOR = "visitor-1";
  private StubServer server;
  private Visitors visitors;
  private Application app;
  private MainActivity activity;

  @Before
  public void visitorArrives() throws Exception {
    AppHost.newHarborClient();
    server = StubServer.start(443);
    visitors = server.visitors();
    app = RuntimeEnvironment.getApplication();
    activity = AppHost.launch(Robolectric.buildService(BackgroundService.class).create());
    waitFor(() -> visitors.open(VISITOR, "{\"browser\":\"Firefox\",\"version\":\"128\",\"os\":\"Linux\"}"));
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void homeScreenShowsTheVisitorUntilItLeaves() throws Exception {
    VisitorView view = activity.findViewById(R.id.visitor);
    waitFor(() -> view.getVisibility() == View.VISIBLE);
    assertEquals("Visitor: Firefox 128 Linux (visitor-1)", view.getText().toString());
    visitors.close(VISITOR);
    waitFor(() -> view.getVisibility() == View.GONE);
  }

  @Test
  public void pointerSettingAndTouchesMoveTheDot() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    visitors.send(VISITOR, message("POINTER_SETTING", "{\"enabled\":true}"));
    waitFor(() -> PointerService.class.getName().equals(nextStartedService()));
    WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
    int windowCount = windows.getViews().size();
    Robolectric.buildService(PointerService.class).create();
    // the dot is added on PointerService's own thread: wait until the shadow's list holds it
    waitFor(() -> windows.getViews().size() > windowCount && windows.getViews().get(windowCount) != null);
    View dot = windows.getViews().get(windowCount);

    visitors.send(VISITOR, message("TOUCH", "{\"events\":[{\"x\":0.5,\"y\":0.25,\"action\":0}]}"));
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getRealMetrics(metrics);
    int radius = (int) (10 * metrics.density);
    int statusBar = app.getResources().getDimensionPixelSize(
        app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
    waitFor(() -> dot.getLayoutParams() != null
        && ((WindowManager.LayoutParams) dot.getLayoutParams()).x == metrics.widthPixels / 2 - radius);
    assertEquals(metrics.heightPixels / 4 - statusBar - radius, ((WindowManager.LayoutParams) dot.getLayoutParams()).y);

    visitors.send(VISITOR, message("POINTER_SETTING", "{\"enabled\":false}"));
    waitFor(() -> new Intent(app, PointerService.class).filterEquals(shadowOf(app).getNextStoppedService()));
    visitors.send(VISITOR, message("POINTER_SETTING", "{\"enabled\":true}"));
    waitFor(() -> PointerService.class.getName().equals(nextStartedService()));
  }

  @Test
  public void screenFramesGoOutAsJpegPacedByAcks() throws Exception {
    WebkeyApplication.getScreenPermissionIntentStorage().set(new Intent());
    visitors.send(VISITOR, message("SCREEN_START", "{\"streamType\":\"image/jpeg\"}"));
    Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
    frame.eraseColor(Color.RED);
    byte[] first = null;
    for (int i = 0; i < 20 && first == null; i++) {
      ScreenCapturer.getInstance(app).onNewFrame(frame);
      first = receive();
    }
    // the JPEG, its send time (8 bytes, big-endian) and the sequence byte
    assertNotNull(first);
    assertEquals(32, BitmapFactory.decodeByteArray(first, 0, first.length - 9).getWidth());
    assertEquals(0, first[first.length - 1]);
    long sent = ByteBuffer.wrap(first, first.length - 9, 8).getLong();
    assertTrue(Math.abs(System.currentTimeMillis() - sent) < 5000);

    // the visitor acks 400 ms transfers: the stream slows to 440 ms between frames
    long last = sent;
    for (int seq = 1; seq <= 6; seq++) {
      visitors.send(VISITOR, message("SCREEN_ACK", "{\"seq\":" + (seq - 1) + ",\"transferTime\":400}"));
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      ScreenCapturer.getInstance(app).onNewFrame(frame);
      byte[] next = receive();
      assertEquals(seq, next[next.length - 1]);
      long time = ByteBuffer.wrap(next, next.length - 9, 8).getLong();
      assertTrue(time - last >= (seq < 6 ? 100 : 440));
      last = time;
    }
  }

  @Test
  public void screenFramesGoOutAsH264() throws Exception {
    // the host's stand-in encoder passes the YUV input of yuv-jni through as its output
    AppHost.addEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    WebkeyApplication.getScreenPermissionIntentStorage().set(new Intent());
    visitors.send(VISITOR, message("SCREEN_START", "{\"streamType\":\"video/avc\"}"));
    Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
    frame.eraseColor(Color.RED);
    byte[] encoded = null;
    for (int i = 0; i < 20 && encoded == null; i++) {
      ScreenCapturer.getInstance(app).onNewFrame(frame);
      encoded = receive();
    }
    // NV12 red: Y 82, then U 90 and V 240 interleaved; the sequence byte last
    assertNotNull(encoded);
    assertEquals(82, encoded[0] & 0xff);
    assertEquals(90, encoded[32 * 24] & 0xff);
    assertEquals(240, encoded[32 * 24 + 1] & 0xff);
    assertEquals(0, encoded[encoded.length - 1]);
  }

  @Test
  public void fileRequestsAndTransfers() throws Exception {
    File dir = new File(app.getFilesDir(), "try");
    dir.mkdirs();
    Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
    String d = dir.getAbsolutePath();
    JsonObject list = request("LIST_FILES", "{\"path\":\"" + d + "\"}");
    assertEquals("a.txt", list.getAsJsonArray("files").get(0).getAsJsonObject().get("name").getAsString());
    assertTrue(request("CREATE_DIRECTORY", "{\"path\":\"" + d + "/sub\"}").get("success").getAsBoolean());
    assertTrue(request("MOVE_FILE", "{\"src\":\"" + d + "/a.txt\",\"dest\":\"" + d + "/sub/b.txt\"}").get("success").getAsBoolean());
    assertTrue(request("OPEN_FILE", "{\"path\":\"" + d + "/sub/b.txt\"}").get("success").getAsBoolean());
    assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    assertTrue(request("DELETE_FILE", "{\"path\":\"" + d + "/sub\"}").get("success").getAsBoolean());
    assertFalse(new File(d, "sub").exists());
    JsonObject missing = request("DELETE_FILE", "{\"path\":\"" + d + "/none\"}");
    assertFalse(missing.get("success").getAsBoolean());
    assertTrue(missing.getAsJsonArray("errorMessages").get(0).getAsString().contains("none"));

    byte[] data = "file content".getBytes(StandardCharsets.UTF_8);
    Files.write(new File(dir, "up.bin").toPath(), data);
    assertTrue(transfer(true, d + "/up.bin", "/filetransfer/up.bin").getSuccess());
    assertArrayEquals(data, server.fileTransfer().file("/filetransfer/up.bin"));
    assertTrue(transfer(false, d + "/down.bin", "/filetransfer/up.bin").getSuccess());
    assertArrayEquals(data, Files.readAllBytes(new File(dir, "down.bin").toPath()));
    HRPCProto.FileTransfer notFound = transfer(false, d + "/down.bin", "/filetransfer/missing");
    assertFalse(notFound.getSuccess());
    assertEquals("404: no file /filetransfer/missing", notFound.getError());
  }

  private JsonObject request(String type, String payload) throws InterruptedException {
    visitors.send(VISITOR, message(type, payload));
    JsonObject answer = JsonParser.parseString(new String(receive(), StandardCharsets.UTF_8)).getAsJsonObject();
    assertEquals(type, answer.get("type").getAsString());
    return answer.getAsJsonObject("payload");
  }

  private HRPCProto.FileTransfer transfer(boolean upload, String localPath, String remotePath) throws InterruptedException {
    server.harbor().clearReceived();
    String id = visitors.transferFile(upload, localPath, remotePath);
    HRPCProto.Message[] reply = new HRPCProto.Message[1];
    waitFor(() -> (reply[0] = server.harbor().take(HRPCProto.Message.Type.FILETRANSFER)) != null);
    assertEquals(id, reply[0].getFiletransfer().getId());
    return reply[0].getFiletransfer();
  }

  /** What the device sent the visitor next, running the app's main looper meanwhile. */
  private byte[] receive() throws InterruptedException {
    byte[] data = null;
    for (int i = 0; i < 50 && data == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      data = visitors.receive(VISITOR, 100);
    }
    return data;
  }

  private String nextStartedService() {
    Intent intent = shadowOf(app).getNextStartedService();
    return intent == null ? null : intent.getComponent().getClassName();
  }

  private static String message(String type, String payload) {
    return "{\"type\":\"" + type + "\",\"payload\":" + payload + "}";
  }

  private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.get()) {
        return;
      }
      Thread.sleep(100);
    }
    fail();
  }
}
