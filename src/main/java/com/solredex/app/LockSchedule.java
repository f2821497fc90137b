package com.solredex.app;

import java.time.ZonedDateTime;

/** Pure lock-window evaluation helpers. No Android, Firebase, or clock reads. */
public final class LockSchedule {

    private LockSchedule() {}

    /** Weekday-keyed schedule: Mon=index0 … Sun=index6. For windows starting on
     *  day X, the engine applies hours [start_X, end_X); a wrapped window
     *  (start>end, midnight crossing) reaches into the next calendar day and is
     *  matched by the prev-weekday branch below. start==end locks the whole
     *  day. */
    public static boolean isLocked(
            boolean[] on, int[] start, int[] end, ZonedDateTime now) {
        int dow = now.getDayOfWeek().getValue(); // Mon=1..Sun=7
        int idx = dow - 1;
        int h = now.getHour();
        // Only the hour is compared, so a window covers whole hours. Arrays must hold 7 entries
        // indexed Mon..Sun.
        if (on[idx]) {
            int st = start[idx], en = end[idx];
            if (st == en) {
                // Equal start and end: locked all day.
                return true;
            } else if (st < en) {
                if (h >= st && h < en) return true;
            } else {
                // For a wrapped window, today's share runs from start to midnight; the part after
                // midnight is checked below.
                if (h >= st) return true;
            }
        }
        // Adding 6 mod 7 steps back one day without going negative: Monday (0) gives Sunday (6).
        int prev = (idx + 6) % 7;
        if (on[prev]) {
            int st = start[prev], en = end[prev];
            // Example: Sun 22→6 locks Monday 00:00–05:59. An all-day window (start==end) does not
            // spill into the next day.
            if (st > en && h < en) return true;
        }
        return false;
    }

    public static boolean anyOn(boolean[] on) {
        for (boolean b : on) if (b) return true;
        return false;
    }
}
