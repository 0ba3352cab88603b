/*
 * Stand-in for the unserved lollipin library (com.github.omadahealth.lollipin): own code written
 * from the app's calls. The PIN screen's logic: a new PIN is typed twice, an unlock PIN is
 * checked against the stored one; the subclass shows the screen.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class AppLockActivity extends AppCompatActivity {
    private static final int MIN_LENGTH = 4;

    protected int type;
    private int attempts = 0;
    private String firstEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
    }

    /** Takes one typed PIN. */
    protected void onPinCodeInputed(String pin) {
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (type == AppLock.ENABLE_PINLOCK) {
            if (firstEntry == null && pin.length() >= MIN_LENGTH) {
                firstEntry = pin;
                onPinFirstEntry();
                return;
            }
            boolean confirmed = pin.equals(firstEntry);
            firstEntry = null;
            if (!confirmed) {
                onPinFailure(++attempts);
                return;
            }
            appLock.setPasscode(pin);
        } else if (!appLock.checkPasscode(pin)) {
            onPinFailure(++attempts);
            return;
        }
        appLock.setUnlocked();
        onPinSuccess(attempts);
        finish();
    }

    /** The first entry of a new PIN was taken: ask for it again. */
    public abstract void onPinFirstEntry();

    public abstract void onPinFailure(int attempts);

    public abstract void onPinSuccess(int attempts);
}
