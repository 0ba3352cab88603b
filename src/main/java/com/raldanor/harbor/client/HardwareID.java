package com.raldanor.harbor.client;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Hardware identity of the device, used as serial when none is set.
 */
public class HardwareID {
    private final Context context;

    public HardwareID(Context context) {
        this.context = context;
    }

    /**
     * The Android id of the device, or the build serial where the system has no Android id.
     */
    public String getSerial() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : Build.SERIAL;
    }
}
