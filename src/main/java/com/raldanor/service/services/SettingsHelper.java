package com.raldanor.service.services;

import android.content.Context;
import android.content.SharedPreferences;

/** Stored settings of one preferences file; onUpdate runs once when they come from an older version. */
public class SettingsHelper {
    private static final String VERSION_KEY = "settingsversion";
    private static final int VERSION = 1;
    protected final SharedPreferences preferences;

    public SettingsHelper(Context context) {
        this(context, "settings");
    }

    protected SettingsHelper(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (preferences.getInt(VERSION_KEY, 0) < VERSION) {
            onUpdate();
            preferences.edit().putInt(VERSION_KEY, VERSION).apply();
        }
    }

    protected void onUpdate() {
    }
}
