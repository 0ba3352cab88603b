/*
 * Checks UsageStore's rule for when facts are due again, writing the fact_last_sent time straight
 * into the cms preferences between calls.
 */
package com.raldanor.configmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageStoreTest {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 3600 * 1000;

    @Test
    public void factsAreDueWhenNeverSentTwelveHoursOldOrFromTheFuture() {
        UsageStore store = new UsageStore();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cms", Context.MODE_PRIVATE);
        // With nothing stored, facts count as due.
        assertTrue(store.factsAreDeprecated());
        store.updateFactReportDate();
        assertFalse(store.factsAreDeprecated());
        // Sent 11 h 59 min ago is not yet due; exactly 12 hours ago is due; a time an hour ahead
        // of now is due as well.
        prefs.edit().putLong("fact_last_sent", System.currentTimeMillis() - 12 * HOUR + 60000).commit();
        assertFalse(store.factsAreDeprecated());
        prefs.edit().putLong("fact_last_sent", System.currentTimeMillis() - 12 * HOUR).commit();
        assertTrue(store.factsAreDeprecated());
        prefs.edit().putLong("fact_last_sent", System.currentTimeMillis() + HOUR).commit();
        assertTrue(store.factsAreDeprecated());
    }
}
