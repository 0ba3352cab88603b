package com.raldanor.configmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldanor.WebkeyApplication;

import java.util.concurrent.TimeUnit;

/**
 * UsageStore is a wrapper for SharedPreferences. This class
 * store the timestamp of the last sent facts to Harbor and can
 * tell if facts are outdated after a specified timeout.
 *
 */
class UsageStore {
    private final String SHARED_NAME_STRING = "cms";
    private final String FACT_LAST_SENT = "fact_last_sent";
    /**
     * 720 minutes is 12 hours.
     */
    private final long TIMEOUT = 720; //minutes
    private final SharedPreferences prefs;

    UsageStore() {
        prefs = WebkeyApplication.getContext()
                .getSharedPreferences(SHARED_NAME_STRING, Context.MODE_PRIVATE);
    }

    private Long getLastSent() {
        // 0 means facts were never sent, or the date was erased.
        return prefs.getLong(FACT_LAST_SENT, 0);
    }

    void eraseFactReportDate() {
        SharedPreferences.Editor e = prefs.edit();
        e.remove(FACT_LAST_SENT);
        e.apply();
    }

    void updateFactReportDate() {
        long currentTime = System.currentTimeMillis();
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(FACT_LAST_SENT, currentTime);
        e.apply();
    }

    boolean factsAreDeprecated() {
        long lastSent = getLastSent();
        long current = System.currentTimeMillis();
        if (lastSent == 0L) { // no date was set
            return true;
        }
        // A timestamp at or after now, for example after the clock was set back, counts as stale.
        // Facts are then resent instead of being held back.
        if (lastSent >= current) { // future - date in future not allowed
            return true;
        }
        // toMinutes truncates: 719 min 59 s gives 719, which is still fresh.
        long difference = TimeUnit.MILLISECONDS.toMinutes(current - lastSent);
        return difference >= TIMEOUT;
    }
}
