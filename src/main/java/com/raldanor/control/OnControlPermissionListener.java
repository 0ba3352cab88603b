package com.raldanor.control;

/**
 * Callback with one method, controlPermissionChanged, which takes no arguments and returns
 * nothing.
 */
public interface OnControlPermissionListener {
	void controlPermissionChanged();
}
