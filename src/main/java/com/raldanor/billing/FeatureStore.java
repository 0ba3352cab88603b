package com.raldanor.billing;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.raldanor.wlog.WLog;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class FeatureStore {
    private static final String LOGTAG = "FeatureStore";
    /**
     * Shared by every FeatureStore instance, so a listener added through one instance also hears
     * changes made through any other.
     */
    private static final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(FeatureStore.class);

    private SharedPreferences preferences;
    private final String feature_lanserver = "lanserver";
    // Enforced lan server state; while present it takes precedence over the purchased state.
    private final String feature_lanserver_enforced = "lanserver_enforced";

    /**
     * Feature store constructor. Initializes encrypted preferences on Android M+ and unencrypted for lower versions.
     *
     * @param context - context
     */
    public FeatureStore(Context context) {
        // EncryptedSharedPreferences and MasterKeys need API 23, so older devices go straight to
        // plain preferences.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                initEncryptedPreferences(context);
            } catch (GeneralSecurityException | IOException e) {
                // Continue working with unencrypted preferences
                WLog.e(LOGTAG, "feature store error", e);
                // Falls back to the plain "billing" file, the same name the encrypted store uses.
                initPreferences(context);
            }
        } else {
            initPreferences(context);
        }
    }

    public void addLanServerFeatureListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removeLanServerFeatureListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public boolean getLanServer() {
        // The presence of the enforced key decides, not its value: a stored enforced false hides a
        // purchased true.
        return preferences.contains(feature_lanserver_enforced) ?
                preferences.getBoolean(feature_lanserver_enforced, false) :
                preferences.getBoolean(feature_lanserver, false);
    }

    /**
     * Method for playbook enforced lan server state
     *
     * @param state - set lan server true or false
     */
    public void setEnforcedLanServer(boolean state) {
        WLog.d(LOGTAG, "set enforced lan server: " + state);

        // Read before writing so the event carries the prior effective state.
        // PropertyChangeSupport fires nothing when the old and new values are equal.
        boolean oldValue = getLanServer();
        preferences.edit().putBoolean(feature_lanserver_enforced, state).apply();

        propertyChangeSupport.firePropertyChange("lanServer", oldValue, state);
    }

    /**
     * Remove enforced lan server.
     */
    public void disableEnforcedLanServer() {
        // getLanServer now falls back to the purchased value.
        boolean oldValue = getLanServer();
        preferences.edit().remove(feature_lanserver_enforced).apply();

        propertyChangeSupport.firePropertyChange("lanServer", oldValue, getLanServer());
    }

    /**
     * Method for updating lan server state
     *
     * @param state - set lan server true or false
     */
    void setLanServer(boolean state) {
        boolean oldValue = getLanServer();
        preferences.edit().putBoolean(feature_lanserver, state).apply();

        // While an enforced value exists, the purchased value does not change the effective state,
        // so listeners are not notified.
        if (!preferences.contains(feature_lanserver_enforced)) {
            propertyChangeSupport.firePropertyChange("lanServer", oldValue, state);
        }
    }

    /**
     * Initialise the preferences.
     */
    private void initPreferences(Context context) {
        preferences = context.getSharedPreferences("billing", Context.MODE_PRIVATE);
    }

    /**
     * Initialise the encrypted SharedPreferences with AES256 scheme. Should be called on
     * Android M+ platforms only.
     *
     * @param context - is used to w/r encrypted preferences.
     * @throws GeneralSecurityException throws if achieving encrypted preferences was unsuccessful
     * @throws IOException              throws if achieving encrypted preferences was unsuccessful
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void initEncryptedPreferences(Context context) throws GeneralSecurityException, IOException {
        String mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        preferences = EncryptedSharedPreferences.create("billing", mainKeyAlias, context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

}
