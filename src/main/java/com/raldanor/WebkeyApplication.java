/*
 * Sets up process-wide services when the process starts and holds static state that other classes
 * read: the application context, an event recorder and the screen-capture consent Intent. The
 * context field is set only in onCreate, so getContext returns null until that has run. log and
 * logE write to android.util.Log at debug and error level, and every event method of the nested
 * recorder writes only a debug line.
 */
package com.raldanor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.firebase.FirebaseApp;
import com.raldanor.ui.CustomPinActivity;

import java.util.concurrent.atomic.AtomicReference;

public class WebkeyApplication extends Application {
    private static final String LOGTAG = "WebkeyApplication";
    private static Context context;
    private static final GoogleAnalytics googleAnalytics = new GoogleAnalytics();
    // the MediaProjection consent result (Intent) kept for the screen capture
    private static final AtomicReference<Intent> screenPermissionIntentStorage = new AtomicReference<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is stored first so that static callers of getContext get the application
        // context, which outlives every activity.
        context = getApplicationContext();
        // the Firebase options come from the google_app_id, google_api_key, project_id and gcm_defaultSenderId strings
        FirebaseApp.initializeApp(this);
        // Turns on LockManager's app lock, with CustomPinActivity as its PIN screen.
        LockManager.getInstance().enableAppLock(this, CustomPinActivity.class);
        // AuthService posts its notifications on the channel named after the package
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                getPackageName(), NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getString(R.string.notification_channel_name)).build());
        log(LOGTAG, "onCreate");
    }

    public static Context getContext() {
        return context;
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logE(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static GoogleAnalytics getGoogleAnalytics() {
        return googleAnalytics;
    }

    /**
     * Every caller gets the same AtomicReference, so an Intent set by one class is seen by all.
     */
    public static AtomicReference<Intent> getScreenPermissionIntentStorage() {
        return screenPermissionIntentStorage;
    }

    /** Plain stand-in for the analytics events: each event is logged only. */
    public static class GoogleAnalytics {
        public void GrantLocationPermission() {
            log(LOGTAG, "event: location permission granted");
        }

        public void GrantRootPermission() {
            log(LOGTAG, "event: root permission granted");
        }

        public void GrantMediaProjectionPermission() {
            log(LOGTAG, "event: media projection permission granted");
        }
    }
}
