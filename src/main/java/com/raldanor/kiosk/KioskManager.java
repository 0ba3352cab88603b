package com.raldanor.kiosk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.raldanor.device.DeviceFactory;

/**
 * Kiosk mode: the app's home screen launcher (an alias of MainActivity) is enabled while the
 * kiosk setting is on; the permission is being the device's default home app.
 */
public class KioskManager {
    private static final String KIOSK_LAUNCHER = "com.raldanor.ui.main.KioskLauncher";

    private final Context context;

    public KioskManager(Context context) {
        this.context = context;
    }

    public void updateLauncherStateBySettings() {
        int state = DeviceFactory.isKioskModeEnabled()
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, KIOSK_LAUNCHER), state, PackageManager.DONT_KILL_APP);
    }

    public void checkPermission(OnKioskPermissionListener listener) {
        listener.kioskPermissionChanged(isDefaultLauncher());
    }

    /** Opens the system's home app chooser unless this app is the home app already. */
    public void requestPermission(OnKioskPermissionListener listener) {
        if (!isDefaultLauncher()) {
            updateLauncherStateBySettings();
            context.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        checkPermission(listener);
    }

    private boolean isDefaultLauncher() {
        ResolveInfo home = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        return home != null && home.activityInfo != null
                && context.getPackageName().equals(home.activityInfo.packageName);
    }
}
