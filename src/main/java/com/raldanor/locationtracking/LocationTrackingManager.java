package com.raldanor.locationtracking;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.raldanor.harbor.client.HarborClient;
import com.raldanor.wlog.WLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the device's location while the harbor is connected, tracking is enabled in its settings
 * and the location permission is granted. Each new location is sent with the ones not sent yet; a
 * batch that fails to send is kept for the next one.
 */
public class LocationTrackingManager {

    private static final String LOGTAG = "LocationTrackingManager";

    private static final String PREFERENCES = "locationtracking";

    private static final String KEY_ENABLED = "enabled";

    private static final long MIN_TIME = 60 * 1000;

    private final Context context;

    private final LocationManager locationManager;

    private final SharedPreferences preferences;

    private final List<LocationInfo> pending = new ArrayList<>();

    private boolean harborConnected;

    private final LocationListener locationListener = this::onLocation;

    public LocationTrackingManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public synchronized void setHarborConnected() {
        harborConnected = true;
    }

    public synchronized void setHarborDisconnected() {
        harborConnected = false;
    }

    /**
     * Starts or stops the location updates by the settings, the permission and the connection.
     */
    @SuppressLint("MissingPermission")
    public synchronized void applyChanges() {
        // Removed first, so updates are never requested twice.
        locationManager.removeUpdates(locationListener);
        boolean permitted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!harborConnected || !permitted || !preferences.getBoolean(KEY_ENABLED, false)) {
            return;
        }

        WLog.d(LOGTAG, "start location tracking");
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME, 0, locationListener,
                        Looper.getMainLooper());
            }
        }
    }

    public synchronized void disableLocationTracking() {
        WLog.d(LOGTAG, "stop location tracking");
        locationManager.removeUpdates(locationListener);
    }

    private synchronized void onLocation(Location location) {
        pending.add(new LocationInfo(location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getTime()));
        if (!harborConnected) {
            return;
        }

        List<LocationInfo> batch = new ArrayList<>(pending);
        pending.clear();
        HarborClient.getInstance(context).sendLocations(batch, success -> {
            if (!success) {
                synchronized (this) {
                    pending.addAll(0, batch);
                }
            }
        });
    }
}
