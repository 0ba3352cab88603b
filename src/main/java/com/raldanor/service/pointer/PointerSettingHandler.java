/*
 * Turns POINTER_SETTING messages into enabling or disabling the remote pointer. Enabling stores
 * the setting and, once overlay permission is held, creates a PointerHandler and registers it with
 * the visitor. Without the permission it asks for it, and the handler is registered from the
 * granted callback instead. Disabling stores the setting, then unregisters and drops the handler.
 * The constructor takes the enable path when the stored setting is already on.
 */
package com.raldanor.service.pointer;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raldanor.WebkeyApplication;
import com.raldanor.net.visitor.WebkeyVisitor;
import com.raldanor.service.dto.Message;
import com.raldanor.service.dto.PointerSettingPayload;
import com.raldanor.service.handlers.MessageHandler;
import com.raldanor.wlog.WLog;

import java.util.LinkedList;

public class PointerSettingHandler implements MessageHandler {
  private static final String LOGTAG = "PointerSettingHandler";

  private final Context context;
  private final WebkeyVisitor webkeyVisitor;

  private PointerHandler pointerHandler;
  private PointerPermissionManager pointerPermissionManager;

  public PointerSettingHandler(final Context ctx, final WebkeyVisitor visitor) {
    context = ctx;
    webkeyVisitor = visitor;

    if (PointerPermissionManager.isEnabled(ctx)) {
      setupPointerHandler();
    }
  }

  @Override
  public void onData(Message message) {
    final Gson gson = new GsonBuilder().create();
    PointerSettingPayload payload;
    try {
      payload = gson.fromJson(message.payload, PointerSettingPayload.class);
    } catch (Exception e) {
      WebkeyApplication.log(LOGTAG, "Invalid pointer setting msg: "
        + message.payload + "\n" + e.toString());
      return;
    }

    if (payload.enabled) {
      WLog.d(LOGTAG, "enable pointer function");
      // The setting is stored before setup, so the granted callback sees the pointer as enabled.
      PointerPermissionManager.setPointerSetting(context, true);
      setupPointerHandler();
    } else {
      WLog.d(LOGTAG, "disable pointer function");
      PointerPermissionManager.setPointerSetting(context, false);
      removePointerHandler();
    }
  }

  @Override
  public void onLeftUser(WebkeyVisitor visitor) { }

  @Override
  public void onLeftAllUsers() {
    if (pointerPermissionManager == null) {
      return;
    }

    // Clearing the listener stops a permission result that arrives after everyone has left from
    // registering a handler.
    pointerPermissionManager.setPermissionGrantedListener(null);
    pointerPermissionManager = null;
  }

  @Override
  public LinkedList<Message.Type> getInterestedMessageTypes() {
    LinkedList<Message.Type> msgTypes = new LinkedList<>();
    msgTypes.add(Message.Type.POINTER_SETTING);
    return msgTypes;
  }

  private void initPointerHandler() {
    // An existing handler is reused, so repeated enables do not construct another one or start the
    // service again.
    if (pointerHandler == null) {
      pointerHandler = new PointerHandler(context);
    }
  }

  private void initPointerPermissionManager() {
    if (pointerPermissionManager == null) {
      pointerPermissionManager = new PointerPermissionManager(context);
    }
  }

  private void setupPointerHandler() {
    // The permission is checked on every enable because the user can revoke it in system settings
    // at any time.
    if (PointerPermissionManager.isPermissionGranted(context)) {
      WLog.d(LOGTAG, "Setup pointer handler");
      initPointerHandler();
      webkeyVisitor.addHandler(pointerHandler);
      return;
    }

    WLog.d(LOGTAG, "Ask permission for pointer");

    initPointerPermissionManager();
    // This listener replaces any earlier one, so only the latest request registers the handler.
    pointerPermissionManager.setPermissionGrantedListener(this::onPointerPermissionGranted);
    pointerPermissionManager.askPermission(context);
  }

  private void removePointerHandler() {
    if (pointerHandler == null) {
      return;
    }

    webkeyVisitor.removeHandler(pointerHandler);
    pointerHandler = null;
  }

  private void onPointerPermissionGranted() {
    if (!PointerPermissionManager.isEnabled(context)) {
      // The pointer was disabled before the permission arrived
      return;
    }

    initPointerHandler();
    webkeyVisitor.addHandler(pointerHandler);
  }
}
