/*
 * Stand-in for the unserved lollipin library (com.github.omadahealth.lollipin): own code written
 * from the app's calls. Holds the app's one AppLock.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

public class LockManager {
    private static final LockManager instance = new LockManager();

    private AppLock appLock;

    public static LockManager getInstance() {
        return instance;
    }

    /** Locks the app with a PIN asked by the given activity; null until this is called. */
    public void enableAppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        appLock = new AppLock(context, activityClass);
    }

    public AppLock getAppLock() {
        return appLock;
    }
}
