/*
 * Stand-in for the unserved lollipin library (com.github.omadahealth.lollipin): own code written
 * from the app's calls. Keeps the PIN as a salted SHA-256 hash in SharedPreferences and locks the
 * app whenever none of its PinCompatActivities is started (the app went to the background).
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class AppLock {
    public static final String EXTRA_TYPE = "type";
    /** type of the lock activity: set a new PIN (typed twice) */
    public static final int ENABLE_PINLOCK = 0;
    /** type of the lock activity: unlock the app */
    public static final int UNLOCK_PIN = 1;

    private static final String KEY_HASH = "pin_hash";
    private static final String KEY_SALT = "pin_salt";

    private final Context context;
    private final Class<? extends AppLockActivity> activityClass;
    private final SharedPreferences preferences;
    private int startedActivities = 0;
    private boolean locked = true;

    AppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        this.context = context.getApplicationContext();
        this.activityClass = activityClass;
        this.preferences = context.getSharedPreferences("applock", Context.MODE_PRIVATE);
    }

    public boolean isPasscodeSet() {
        return preferences.contains(KEY_HASH);
    }

    public void setPasscode(String passcode) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltText = Base64.encodeToString(salt, Base64.NO_WRAP);
        preferences.edit().putString(KEY_SALT, saltText)
                .putString(KEY_HASH, hash(saltText, passcode)).apply();
    }

    public boolean checkPasscode(String passcode) {
        String stored = preferences.getString(KEY_HASH, null);
        return stored != null && stored.equals(hash(preferences.getString(KEY_SALT, ""), passcode));
    }

    void setUnlocked() {
        locked = false;
    }

    public void onActivityStarted() {
        startedActivities++;
    }

    public void onActivityStopped() {
        if (--startedActivities <= 0) {
            startedActivities = 0;
            locked = true;
        }
    }

    public void onActivityResumed(Activity activity) {
        if (locked && isPasscodeSet()) {
            activity.startActivity(new Intent(activity, activityClass).putExtra(EXTRA_TYPE, UNLOCK_PIN));
        }
    }

    private static String hash(String salt, String passcode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((salt + passcode).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
