package com.raldanor.device;

import com.raldanor.Environment;
import com.raldanor.WebkeyApplication;
import com.raldanor.service.services.Settings;

/**
 * Tells which route this device offers for screen view and remote control.
 */
public class DeviceFactory {

    public enum DeviceType {
        /** controlled through the app's accessibility service; this build ships none, so it is never detected */
        AS,
        /** su is available: screen and control through root */
        ROOTED,
        /** screen through media projection, no control route */
        GENERAL
    }

    public static DeviceType getDeviceType() {
        return Environment.isRooted() ? DeviceType.ROOTED : DeviceType.GENERAL;
    }

    public static boolean isDeviceControllable() {
        return getDeviceType() != DeviceType.GENERAL;
    }

    public static boolean isKioskModeEnabled() {
        return new Settings(WebkeyApplication.getContext()).isKioskMode();
    }
}
