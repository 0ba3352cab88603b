/*
 * Stores the pointer on/off setting and drives the overlay permission request. askPermission opens
 * PermissionRequestActivity in a new task, with a MessageReceiver in the intent extras. When the
 * activity reports back, the receiver checks the permission again. If it is granted, the receiver
 * calls the registered listener once and clears it, so a later result does not call it again.
 */
package com.raldanor.service.pointer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.raldanor.service.services.Settings;

public class PointerPermissionManager {
  private String LOGTAG = "PointerPermissionManager";
  static final String KEY_RECEIVER = "KEY_RECEIVER";

  private final Context context;
  private OnPermGrantedListener listener;

  PointerPermissionManager(Context context) {
    this.context = context;
  }

  public static boolean isEnabled(final Context ctx) {
    return new Settings(ctx).isPointerEnabled();
  }

  static void setPointerSetting(final Context ctx, boolean value) {
    new Settings(ctx).setPointer(value);
  }

  static boolean isPermissionGranted(final Context ctx) {
    // Below Android M overlay windows need no runtime grant, so this reports true.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }

    return android.provider.Settings.canDrawOverlays(ctx);
  }

  void askPermission(final Context ctx) {
    startPermRequestActivity(ctx);
  }

  void setPermissionGrantedListener(OnPermGrantedListener listener) {
    this.listener = listener;
  }

  private void startPermRequestActivity(final Context ctx) {
    Intent intent = new Intent(ctx, PermissionRequestActivity.class);
    // NEW_TASK is required when starting an activity from a context that may not be an activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(KEY_RECEIVER, new MessageReceiver());
    ctx.startActivity(intent);
  }

  class MessageReceiver extends ResultReceiver {
    MessageReceiver() {
      // With a null handler, onReceiveResult runs directly on the thread that calls send.
      super(null);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      if (listener == null) {
        return;
      }

      // The result code is not used; the user can return from settings without granting, so the
      // current permission state decides.
      boolean isGranted = PointerPermissionManager.isPermissionGranted(context);
      if (isGranted) {
        listener.call();
        listener = null;
      }
    }
  }

  @FunctionalInterface
  public interface OnPermGrantedListener {
    void call();
  }
}
