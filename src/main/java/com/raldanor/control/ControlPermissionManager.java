/*
 * Tracks whether this app may control the device and opens the system screen that grants control.
 * The singleton registers one observer of the enabled accessibility services setting and calls
 * every registered listener on the main thread when that setting changes. Listeners get no call
 * from the root path. checkPermission and permissionIsGranted read DeviceFactory.getDeviceType
 * again on each call.
 */
package com.raldanor.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.raldanor.device.DeviceFactory;
import com.raldanor.screen.ScreenViewPermissionMgr;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remote control permission, by device type: the app's accessibility service enabled (AS), su
 * granted (ROOTED); a GENERAL device has no control route.
 */
public class ControlPermissionManager {
    /**
     * Created on the first getInstance and never cleared, so the content observer is registered
     * only once per process.
     */
    private static ControlPermissionManager instance;

    /**
     * Copy-on-write lets the observer iterate on the main thread while other threads add or remove
     * listeners, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<OnControlPermissionListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized ControlPermissionManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is used, so calling this from an activity does not keep
            // that activity alive.
            instance = new ControlPermissionManager(context.getApplicationContext());
        }
        return instance;
    }

    private ControlPermissionManager(Context context) {
        // the accessibility grant is changed in the system settings: report every change
        context.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // The change does not say which service was added or removed, so a
                        // listener re-checks with permissionIsGranted.
                        for (OnControlPermissionListener l : listeners) {
                            l.controlPermissionChanged();
                        }
                    }
                });
    }

    /** Opens the system screen that grants control on this device type. */
    public static void checkPermission(Activity activity) {
        switch (DeviceFactory.getDeviceType()) {
            case AS:
                activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                break;
            case ROOTED:
                ScreenViewPermissionMgr.askPermission(activity, null);
                break;
            default:
                break;
        }
    }

    public boolean permissionIsGranted(Context context) {
        switch (DeviceFactory.getDeviceType()) {
            case AS:
                String services = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                // The setting holds component names of the form package/class, so this package
                // followed by a slash matches any of its services, e.g. "a.b/a.b.Svc" for package
                // a.b.
                return services != null && services.contains(context.getPackageName() + "/");
            case ROOTED:
                return ScreenViewPermissionMgr.getInstance(context).permissionIsGranted();
            default:
                return false;
        }
    }

    public void registerControlPermissionListener(OnControlPermissionListener listener) {
        // addIfAbsent stops a listener from being registered twice, so it gets one call per
        // change.
        listeners.addIfAbsent(listener);
    }

    public void unregisterControlPermissionListener(OnControlPermissionListener listener) {
        listeners.remove(listener);
    }
}
