/*
 * Checks and requests three runtime permissions and forwards request results to listeners. The
 * first getInstance call creates a single shared instance. Before each decision it re-reads a
 * permission's status through PermissionChecker and stores it on the enum constant.
 * checkPermission asks the system only when the permission is plainly denied. notifyListeners maps
 * a returned request code back to its constant and calls every listener registered there.
 */
package com.raldanor.ui.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.concurrent.CopyOnWriteArrayList;

public class PermissionManager {
  private static PermissionManager permissionManager;
  private final Context context;

  /**
   * Creates the instance lazily; the context from the first call is kept and later arguments are
   * ignored.
   */
  public static PermissionManager getInstance(Context context) {
    if(permissionManager == null) {
      permissionManager = new PermissionManager(context);
    }

    return permissionManager;
  }

  private PermissionManager(Context context) {
    this.context = context;
  }

  private void refreshPermission(Permission permission) {
    permission.value = PermissionChecker.checkSelfPermission(this.context, permission.manifestID);
  }

  /**
   * A plain PERMISSION_DENIED value yields true and leads to a request.
   */
  private boolean shouldAskPermission(Permission permission) {
    refreshPermission(permission);

    // denied by app op or already granted: neither is requested again
    return !(permission.value == PermissionChecker.PERMISSION_DENIED_APP_OP
        || permission.value == PermissionChecker.PERMISSION_GRANTED);
  }

  private void requestPermission(Activity activity, Permission permission) {
    ActivityCompat.requestPermissions(activity, new String[]{permission.manifestID},
        permission.requestCode);
  }

  /**
   * PackageManager's constant has the same value as PermissionChecker.PERMISSION_GRANTED, so the
   * refreshed value is judged the same way as in shouldAskPermission.
   */
  public boolean permissionIsGranted(Permission permission) {
    refreshPermission(permission);

    return permission.value == PackageManager.PERMISSION_GRANTED;
  }

  public void registerPermissionListener(Permission permission,
      OnPermissionResultListener onPermissionResultListener) {
    permission.registerPermissionListener(onPermissionResultListener);
  }

  public void unregisterPermissionListener(Permission permission,
      OnPermissionResultListener onPermissionResultListener) {
    permission.unregisterPermissionListener(onPermissionResultListener);
  }

  public void checkPermission(Activity activity, Permission permission) {
    if(shouldAskPermission(permission)) {
      requestPermission(activity, permission);
    }
  }

  /**
   * Expects the request code the system hands back with the permission result, which is the code
   * requestPermission sent, for example 2 for STORAGE_PERMISSION.
   */
  public void notifyListeners(int requestCode) {
    Permission permission = Permission.getByRequestCode(requestCode);

    permission.notifyListeners();
  }

  public enum Permission {

    GPS_PERMISSION(1, Manifest.permission.ACCESS_FINE_LOCATION), STORAGE_PERMISSION(2,
        Manifest.permission.WRITE_EXTERNAL_STORAGE), CONTACTS_PERMISSION(3,
        Manifest.permission.READ_CONTACTS);

    /**
     * Filled once from values(), mapping codes 1 to 3 to their constants. Codes must stay unique,
     * or a later constant replaces an earlier one.
     */
    private static final SparseArray<Permission> BY_REQUEST_CODE = new SparseArray<>();

    static {
      for (Permission permission : Permission.values()) {
        BY_REQUEST_CODE.put(permission.requestCode, permission);
      }
    }

    private final String manifestID;

    private final int requestCode;

    /**
     * Last status read by refreshPermission, kept on the shared constant so every caller sees the
     * latest read.
     */
    private int value;

    /**
     * notifyListeners iterates a snapshot of this list, so a listener that unregisters itself
     * during notification does not disturb the loop. A listener registered twice fires twice, and
     * one removal drops only one copy.
     */
    private CopyOnWriteArrayList<OnPermissionResultListener> onPermissionResultListeners =
            new CopyOnWriteArrayList<>();

    Permission(int requestCode, String manifestID) {
      this.requestCode = requestCode;
      this.manifestID = manifestID;
    }

    private static Permission getByRequestCode(int requestCode) {
      return BY_REQUEST_CODE.get(requestCode);
    }

    private synchronized void registerPermissionListener(
        OnPermissionResultListener onPermissionResultListener) {
      onPermissionResultListeners.add(onPermissionResultListener);
    }

    private synchronized void unregisterPermissionListener(
        OnPermissionResultListener onPermissionResultListener) {
      onPermissionResultListeners.remove(onPermissionResultListener);
    }

    private synchronized void notifyListeners() {
      for (OnPermissionResultListener onPermissionResultListener : onPermissionResultListeners) {
        onPermissionResultListener.permissionChanged();
      }
    }
  }
}
