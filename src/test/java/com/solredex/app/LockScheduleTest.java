/*
 * Checks LockSchedule.isLocked against a week built from three parallel arrays indexed Monday = 0.
 * The week has a same-day window, an overnight window, an all-day window and a disabled day, and
 * each is probed at half past an hour.
 */
package com.solredex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.Test;

public class LockScheduleTest {
    // 2024-01-01 is a Monday.
    private static ZonedDateTime at(int day, int hour) {
        // Minute 30 puts every probe mid-hour, so at(1, 17) is 17:30 and shows that the end hour
        // itself is not locked.
        return ZonedDateTime.of(2024, 1, day, hour, 30, 0, 0, ZoneOffset.UTC);
    }

    @Test
    public void locksInsideEnabledWindowsOnly() {
        boolean[] on = new boolean[7];
        int[] from = new int[7];
        int[] to = new int[7];
        on[0] = true; from[0] = 9; to[0] = 17;      // Mon 09–17
        // From above to marks an overnight window: Tuesday 23:30 and Wednesday 05:30 lock, though
        // Wednesday has no window of its own.
        on[1] = true; from[1] = 22; to[1] = 6;      // Tue 22 → Wed 06
        on[3] = true; from[3] = 5; to[3] = 5;       // Thu all day
        from[4] = 0; to[4] = 23;                    // Fri off

        assertTrue(LockSchedule.isLocked(on, from, to, at(1, 9)));
        assertTrue(LockSchedule.isLocked(on, from, to, at(1, 16)));
        assertFalse(LockSchedule.isLocked(on, from, to, at(1, 17)));
        assertFalse(LockSchedule.isLocked(on, from, to, at(1, 8)));

        assertTrue(LockSchedule.isLocked(on, from, to, at(2, 23)));
        assertTrue(LockSchedule.isLocked(on, from, to, at(3, 5)));
        assertFalse(LockSchedule.isLocked(on, from, to, at(3, 6)));
        assertFalse(LockSchedule.isLocked(on, from, to, at(2, 21)));

        assertTrue(LockSchedule.isLocked(on, from, to, at(4, 0)));
        assertTrue(LockSchedule.isLocked(on, from, to, at(4, 23)));
        // An all-day window does not spill into the next day; an off day never locks.
        assertFalse(LockSchedule.isLocked(on, from, to, at(5, 3)));
        assertFalse(LockSchedule.isLocked(on, from, to, at(5, 12)));
    }
}
