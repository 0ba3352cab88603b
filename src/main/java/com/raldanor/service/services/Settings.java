/*
 * Keeps the service's flags and the local HTTP port in the `preferences` object inherited from
 * SettingsHelper. Each getter reads one key and falls back to a fixed default when that key was
 * never stored. Setters write through a new editor each time. Some setters use commit, which
 * writes synchronously. Others use apply, which writes in the background.
 */
package com.raldanor.service.services;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings extends SettingsHelper {

    public Settings(Context context) {
        super(context);
    }

    /**
     * Runs the superclass update first, then deletes eight fixed keys, each through its own editor
     * and apply call; removing a key that is absent changes nothing.
     */
    protected void onUpdate() {
        super.onUpdate();
        preferences.edit().remove("harborsecure").apply();
        preferences.edit().remove("newnick").apply();
        preferences.edit().remove("harborserverport").apply();
        preferences.edit().remove("harboraddress").apply();
        preferences.edit().remove("sessionkey").apply();
        preferences.edit().remove("backendkey").apply();
        preferences.edit().remove("versioncode").apply();
        preferences.edit().remove("localwsport").apply();
    }

	public boolean getAutoStart() {
		return preferences.getBoolean("autostart", false);
	}

	public void setAutoStart(boolean autoStart) {
		// commit blocks until the value is written, so a stored autostart flag is already
		// persisted when this returns; its boolean result is ignored.
		preferences.edit().putBoolean("autostart", autoStart).commit();
	}

    public void resetAutoStart() {
        preferences.edit().remove("autostart").apply();
    }

    public int getHttpPort() {
        // A port that was never stored reads as 8080.
        return preferences.getInt("localhttpport", 8080);
    }

    public void setHttpPort(int httpPort) {
        preferences.edit().putInt("localhttpport", httpPort).apply();
    }

    public boolean getFirstStart() {
        // Defaults to true, so with no stored value the app reports a first start until
        // setFirstStart(false) is called.
        return preferences.getBoolean("firststart", true);
    }

    public void setFirstStart(boolean started) {
        preferences.edit().putBoolean("firststart", started).commit();
    }

    public void setStarted(boolean started) {
        preferences.edit().putBoolean("started", started).commit();
    }
    public boolean getStarted() {
        return preferences.getBoolean("started", false);
    }

    public void setRemoteLogging(boolean isLogging) {
        preferences.edit().putBoolean("remotelogging", isLogging).apply();
    }

    public boolean getRemoteLogging() {
        return preferences.getBoolean("remotelogging", false);
    }

    /**
     * Writes the same "pointer" key that isPointerEnabled reads.
     */
    public void setPointer(boolean pointerState) {
        preferences.edit().putBoolean("pointer", pointerState).apply();
    }

    public boolean isMonitoringEnabled() {
        return preferences.getBoolean("monitoring", false);
    }

    public void setMonitoring(boolean monitoringState) {
        preferences.edit().putBoolean("monitoring", monitoringState).apply();
    }

    public boolean isMonitoringReqPermission() {
        return preferences.getBoolean("monitoringreqpermission", false);
    }

    public void setMonitoringReqPermission(boolean monitoringState) {
        preferences.edit().putBoolean("monitoringreqpermission", monitoringState).apply();
    }

    public boolean isDashboardVisitorOnline() {
        return preferences.getBoolean("dashboardvisitoronline", false);
    }

    public void setDashboardVisitorOnline(boolean visitorState) {
        preferences.edit().putBoolean("dashboardvisitoronline", visitorState).apply();
    }

    public boolean isPointerEnabled() {
        return preferences.getBoolean("pointer", false);
    }

    public void setNewReg(boolean newReg) {
        preferences.edit().putBoolean("newreg", newReg).apply();
    }

    public boolean isNewReg() {
        return preferences.getBoolean("newreg", false);
    }

    /**
     * No setter exists in this class, so this reads false unless the key was written elsewhere.
     */
    public boolean isKioskMode() {
        return preferences.getBoolean("kioskmode", false);
    }

    public boolean getKnoxHotfix() {
        return preferences.getBoolean("knoxhotfix", false);
    }

    public void resetKnoxHotfix() {
        preferences.edit().remove("knoxhotfix").apply();
    }

    /**
     * The listener is registered on the whole preferences object, so it fires for a change to any
     * key, not only "knoxhotfix". The caller must check the key it receives. Android keeps these
     * listeners only weakly, so the caller must hold a reference.
     */
    public void registerKnoxHotfixChangeListener(SharedPreferences.OnSharedPreferenceChangeListener changeListener) {
        preferences.registerOnSharedPreferenceChangeListener(changeListener);
    }

    public void unregisterKnoxHotfixChangeListener(SharedPreferences.OnSharedPreferenceChangeListener changeListener) {
        preferences.unregisterOnSharedPreferenceChangeListener(changeListener);
    }

    /**
     * Always returns true, whatever is stored.
     */
    public boolean isFleeted() {
        return true;
    }
}
