/*
 * Checks the MT5 guard in two ways. An accessibility event from the MT5 package with no session
 * must start Mt5BlockedActivity with reason "session", and GateStore.mt5BlockReason must pick
 * among its reasons in a fixed order. The second test sets every blocking condition at once, then
 * clears them one by one and reads the reason after each step.
 */
package com.solredex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Mt5GuardTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void mt5EventOutsideSessionOpensBlockedScreen() {
        SolreDexAccessibilityService service =
                Robolectric.buildService(SolreDexAccessibilityService.class).create().get();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("net.metaquotes.metatrader5");
        service.onAccessibilityEvent(event);

        // Robolectric records started activities on the service's shadow instead of launching
        // them, so the intent can be read back here.
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(Mt5BlockedActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("session", started.getStringExtra("reason"));
    }

    @Test
    public void blockReasonsComeInOrder() {
        // Trusted time anchored on a Monday noon, so Monday's lock window is in force.
        ZonedDateTime monday = ZonedDateTime.of(2024, 1, 1, 12, 0, 0, 0, ZoneId.systemDefault());
        SharedPreferences p = GateStore.prefs(ctx);
        p.edit().putLong("sec_anchor_server", monday.toInstant().toEpochMilli())
                .putLong("sec_anchor_elapsed", SystemClock.elapsedRealtime())
                .putInt("sec_anchor_boot", GateStore.bootCount(ctx)).apply();
        GateStore.checkDailyReset(ctx);
        GateStore.setSchedule(ctx, new boolean[]{true, false, false, false, false, false, false},
                new int[]{10, 0, 0, 0, 0, 0, 0}, new int[]{14, 0, 0, 0, 0, 0, 0});
        // The session end uses the wall clock, not the anchored Monday: it falls ten minutes from
        // now.
        long now = System.currentTimeMillis();
        GateStore.withSessionClock(p.edit(), ctx).putLong("session_until", now + 600_000)
                .putLong("session_total_ms", 1_200_000)
                .putInt("access_count", GateStore.MAX_ACCESS).putInt("sl_count", GateStore.MAX_SL).apply();
        // With the SL limit hit, "sl" wins over the live session, the used-up access count and the
        // Monday window.
        assertEquals("sl", GateStore.mt5BlockReason(ctx));

        p.edit().putInt("sl_count", GateStore.MAX_SL - 1).apply();
        // Below the SL limit a live session gives "", meaning no block, even with access used up
        // and the window in force.
        assertEquals("", GateStore.mt5BlockReason(ctx));

        p.edit().putLong("session_until", 0).apply();
        assertEquals("access", GateStore.mt5BlockReason(ctx));

        p.edit().putInt("access_count", 0).apply();
        // Monday 12:00 falls inside the 10–14 window.
        assertEquals("schedule", GateStore.mt5BlockReason(ctx));

        GateStore.setSchedule(ctx, new boolean[7], new int[7], new int[7]);
        assertEquals("session", GateStore.mt5BlockReason(ctx));
    }
}
