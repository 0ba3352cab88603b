/*
 * Turns TOUCH messages from remote visitors into touch events in screen pixels and hands them to
 * the pointer overlay. Creating the handler starts PointerService, which registers itself as the
 * pipeline's listener. Each message's JSON payload is parsed, and every touch is mapped from
 * normalized coordinates to the current rotation and the real screen size. The whole batch is then
 * pushed through EventPipeline in one call. When all users leave, the service is stopped.
 */
package com.raldanor.service.pointer;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raldanor.WebkeyApplication;
import com.raldanor.net.visitor.WebkeyVisitor;
import com.raldanor.service.dto.Message;
import com.raldanor.service.dto.TouchPayload;
import com.raldanor.service.dto.TouchesPayload;
import com.raldanor.service.handlers.MessageHandler;

import java.util.LinkedList;

public class PointerHandler implements MessageHandler {
  private static final String LOGTAG = "PointerHandler";

  private final Gson gson = new GsonBuilder().create();
  private final Context context;
  private final DisplayMetrics displayMetrics = new DisplayMetrics();

  private EventPipeline eventPipeline = EventPipeline.getInstance();
  private Display display;

  PointerHandler(Context context) {
    this.context = context;
    // The display is fetched once from the application context; only its rotation and metrics are
    // read again later.
    display = getDefaultDisplay();
    readScreenDimensions();
    startBackgroundService();
  }

  private void startBackgroundService() {
    context.startService(new Intent(context, PointerService.class));
  }

  private void stopBackgroundService() {
    context.stopService(new Intent(context, PointerService.class));
  }

  @Override
  public void onData(Message message) {
    TouchesPayload payload = gson.fromJson(message.payload, TouchesPayload.class);
    LinkedList<TouchEvent> touchEvents = new LinkedList<>();

    for (TouchPayload touch : payload.events) {
      touchEvents.add(dtoToTouchEvent(touch));
    }

    // The whole batch goes out in one call, so the overlay handles the touches in their original
    // order.
    eventPipeline.newEvent(touchEvents);
  }

  @Override
  public void onLeftUser(WebkeyVisitor visitor) { }

  @Override
  public void onLeftAllUsers() {
    eventPipeline = null;
    stopBackgroundService();
  }

  @Override
  public LinkedList<Message.Type> getInterestedMessageTypes() {
    LinkedList<Message.Type> msgTypes = new LinkedList<>();
    // Only TOUCH messages are routed to this handler.
    msgTypes.add(Message.Type.TOUCH);
    return msgTypes;
  }

  private void readScreenDimensions() {
    // Real metrics cover the full physical screen, including system bars. They are read again for
    // each touch, as a rotation swaps width and height.
    display.getRealMetrics(displayMetrics);
  }

  private Display getDefaultDisplay() {
    return ((WindowManager) WebkeyApplication.getContext()
      .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
  }

  /**
   * The rotation case maps normalized 0 to 1 coordinates onto the display's own axes before
   * scaling. For example, with ROTATION_90 a touch at (0.2, 0.3) becomes x 0.3 and y 0.8. If the
   * real metrics read 1080 wide by 1920 high, that scales to 324 and 1536 pixels.
   */
  private TouchEvent dtoToTouchEvent(TouchPayload touch) {
    // An unmatched rotation value leaves both at 0, which puts the touch at the top-left corner.
    float x = 0;
    float y = 0;

    switch (display.getRotation()) {
      case Surface.ROTATION_90:
        x = touch.getNormalizedY();
        y = 1 - touch.getNormalizedX();
        break;
      case Surface.ROTATION_180:
        x = 1 - touch.getNormalizedX();
        y = 1 - touch.getNormalizedY();
        break;
      case Surface.ROTATION_270:
        x = 1 - touch.getNormalizedY();
        y = touch.getNormalizedX();
        break;
      case Surface.ROTATION_0:
        x = touch.getNormalizedX();
        y = touch.getNormalizedY();
        break;
    }

    readScreenDimensions();
    x *= displayMetrics.widthPixels;
    y *= displayMetrics.heightPixels;

    return new TouchEvent(touch.getMotionEvent(), x, y);
  }
}
