package com.raldanor.service.pointer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.google.gson.JsonParser;
import com.raldanor.service.dto.Message;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchRotationTest {
  @Test
  public void touchesMapFromTheUnrotatedFrameToScreenPixels() {
    Application app = RuntimeEnvironment.getApplication();
    LinkedList<TouchEvent> seen = new LinkedList<>();
    EventPipeline.getInstance().setEventHandler(seen::addAll);
    Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getRealMetrics(metrics);
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;
    PointerHandler handler = new PointerHandler(app);
    // (0.2, 0.3) on the visitor's frame, for rotations 0, 90, 180, 270
    float[][] expected = {{0.2f, 0.3f}, {0.3f, 0.8f}, {0.8f, 0.7f}, {0.7f, 0.2f}};
    for (int rotation = 0; rotation < 4; rotation++) {
      // turning the device swaps the screen's width and height
      shadowOf(display).setRealWidth(rotation % 2 == 0 ? width : height);
      shadowOf(display).setRealHeight(rotation % 2 == 0 ? height : width);
      display.getRealMetrics(metrics);
      shadowOf(display).setRotation(rotation);
      handler.onData(new Message(Message.Type.TOUCH,
          JsonParser.parseString("{\"events\":[{\"x\":0.2,\"y\":0.3,\"action\":2}]}")));
      TouchEvent event = seen.removeLast();
      assertEquals(MotionEvent.ACTION_MOVE, event.action);
      assertEquals(expected[rotation][0] * metrics.widthPixels, event.x, 0.5f);
      assertEquals(expected[rotation][1] * metrics.heightPixels, event.y, 0.5f);
    }
  }
}
