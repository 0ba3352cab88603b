/*
 * Stand-in for the unserved lollipin library (com.github.omadahealth.lollipin): own code written
 * from the app's calls. An activity of a PIN-locked app: it reports its lifecycle to the AppLock,
 * which asks for the PIN when the app comes back to the foreground.
 */
package com.github.omadahealth.lollipin.lib;

import androidx.appcompat.app.AppCompatActivity;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

public class PinCompatActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null) {
            appLock.onActivityStarted();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null) {
            appLock.onActivityResumed(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null) {
            appLock.onActivityStopped();
        }
    }
}
