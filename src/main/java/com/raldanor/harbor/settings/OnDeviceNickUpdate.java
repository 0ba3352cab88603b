/*
 * Callback interface that HarborAuthSettings invokes after storing a new device nickname.
 */
package com.raldanor.harbor.settings;

public interface OnDeviceNickUpdate {
    void deviceNickChanged();
}
