package com.raldanor.kiosk;

public interface OnKioskPermissionListener {
    void kioskPermissionChanged(boolean hasPermission);
}
