/*
 * Forwards a click to MainActivity.saveSchedule, together with the schedule arrays, account flag,
 * Runnable, shown Week and flag key captured at construction.
 */
package com.solredex.app;

import android.view.View;

/**
 * Click listener that passes its captured schedule arrays, flag, Runnable, Week and string to
 * MainActivity's saveSchedule.
 */
public final class SaveScheduleListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean[] on;
    public final int[] from;
    public final int[] to;
    public final boolean useAccount;
    public final Runnable refresh;
    public final ScheduleSecurity.Week shown;
    public final String flagKey;

    public SaveScheduleListener(MainActivity activity, boolean[] on, int[] from, int[] to, boolean useAccount, Runnable refresh, ScheduleSecurity.Week shown, String flagKey) {
        this.activity = activity;
        this.on = on;
        this.from = from;
        this.to = to;
        this.useAccount = useAccount;
        this.refresh = refresh;
        this.shown = shown;
        this.flagKey = flagKey;
    }

    @Override
    public final void onClick(View view) {
        // The arrays are the very objects passed to the constructor, so edits made to them after
        // this listener was created are what saveSchedule receives.
        this.activity.saveSchedule(this.on, this.from, this.to, this.useAccount, this.refresh, this.shown, this.flagKey, view);
    }
}
