/*
 * Draws a small floating view over other apps and moves it to each remote touch. onCreate sizes
 * the pointer, inflates the view, picks overlay window parameters by API level, adds the view and
 * registers its listener with EventPipeline. Each incoming batch updates the shared LayoutParams
 * for every event, showing the view on ACTION_DOWN and hiding it on ACTION_UP. All window changes
 * are posted to one HandlerThread, so they run in order off the caller's thread. onDestroy removes
 * the view, unregisters the listener and stops that thread after its queued work.
 */
package com.raldanor.service.pointer;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.raldanor.R;

import java.util.LinkedList;

public class PointerService extends Service {
  private final String LOGTAG = "PointerService";

  private View floatingView;
  private WindowManager windowManager;
  private Handler handler;
  private WindowManager.LayoutParams params;
  private int radius;
  private int statusBarHeight;

  private final EventPipeline eventPipeline = EventPipeline.getInstance();
  private final EventListener eventListener = new EventListener() {
    @Override
    public void onEvent(LinkedList<TouchEvent> events) {
      for (TouchEvent evt : events) {
        // Subtracting the radius moves the view's top-left corner so its center lands on the
        // touch; for example, a touch at x 500 with a 27 pixel radius puts the view at 473.
        params.x = (int) evt.x - radius;
        // Shift up by the status bar height and center the pointer on the touch point
        params.y = (int) evt.y - statusBarHeight - radius;

        // Events that are neither DOWN nor UP keep the current visibility and only move the view.
        if (evt.action == MotionEvent.ACTION_UP) {
          setVisibility(View.GONE);
        }

        if (evt.action == MotionEvent.ACTION_DOWN) {
          setVisibility(View.VISIBLE);
        }

        // The posted update reads params when it runs, so it uses whatever position has been set
        // by then.
        apply();
      }
    }

    private void setVisibility(int visibility) {
      // Visibility changes go to the same handler thread as the layout updates, which keeps the
      // two in order.
      handler.post(() -> floatingView.setVisibility(visibility));
    }

    private void apply() {
      handler.post(() -> windowManager.updateViewLayout(floatingView, params));
    }
  };

  public PointerService() {
    super();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @SuppressLint("InflateParams")
  @Override
  public void onCreate() {
    super.onCreate();
    setupHandler();
    radius = getRadius();
    statusBarHeight = getStatusBarHeight();
    floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    // TYPE_APPLICATION_OVERLAY exists only from Android O; older releases use TYPE_SYSTEM_ALERT.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      params = getDefaultParamsLegacy();
    } else {
      params = getDefaultParams();
    }
    addView();
    // Registered last, after the view is queued for adding, so on the FIFO handler every layout
    // update runs after addView.
    eventPipeline.setEventHandler(eventListener);
  }

  private WindowManager.LayoutParams getDefaultParams() {
    // NOT_FOCUSABLE and NOT_TOUCH_MODAL let input reach the windows beneath, and LAYOUT_NO_LIMITS
    // lets the view extend past the screen edges.
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT,
      LayoutParams.TYPE_APPLICATION_OVERLAY,
      LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
        LayoutParams.FLAG_LAYOUT_NO_LIMITS |
        LayoutParams.FLAG_NOT_FOCUSABLE |
        LayoutParams.FLAG_NOT_TOUCH_MODAL,
      PixelFormat.TRANSLUCENT);

    // With top-start gravity, x and y are pixel offsets from the top-left corner.
    params.gravity = Gravity.TOP | Gravity.START;
    params.x = 0;
    params.y = 0;
    return params;
  }

  private WindowManager.LayoutParams getDefaultParamsLegacy() {
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
      LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
        LayoutParams.FLAG_LAYOUT_NO_LIMITS |
        LayoutParams.FLAG_NOT_FOCUSABLE |
        LayoutParams.FLAG_NOT_TOUCH_MODAL,
      PixelFormat.TRANSLUCENT);

    params.gravity = Gravity.TOP | Gravity.START;
    params.x = 0;
    params.y = 0;
    return params;
  }

  private void setupHandler() {
    HandlerThread handlerThread = new HandlerThread("PointerThread");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (floatingView != null) {
      removeView();
    }

    eventPipeline.setEventHandler(null);
    // quitSafely lets the already posted removeView call run before the thread stops.
    handler.getLooper().quitSafely();
  }

  private void removeView() {
    handler.post(() -> windowManager.removeView(floatingView));
  }

  private void addView() {
    handler.post(() -> windowManager.addView(floatingView, params));
  }

  private int getStatusBarHeight() {
    int result = 0;
    // Looks up the platform's status bar dimension by name; if it is not found, the height stays 0
    // and no vertical shift is applied.
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  private int getRadius() {
    // 10 dp converted to pixels for this screen's density, for example 20 pixels at density 2.0.
    float dp = 10f;
    Resources r = getResources();
    return (int) TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      dp,
      r.getDisplayMetrics()
    );
  }
}
