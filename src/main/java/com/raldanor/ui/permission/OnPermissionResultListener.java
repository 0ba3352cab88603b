/*
 * Callback with no arguments that PermissionManager calls when a result arrives for the permission
 * it is registered on.
 */
package com.raldanor.ui.permission;

public interface OnPermissionResultListener {

  void permissionChanged();
}
