/*
 * Forwards a click to MainActivity.saveEntryOptions together with the values captured at
 * construction. The constructor keeps the given sets, view and Runnable as the same objects.
 * saveEntryOptions therefore sees the sets' contents as they stand at click time, not as they were
 * when the listener was built.
 */
package com.solredex.app;

import android.view.View;
import android.widget.TextView;

import java.util.Set;

/**
 * Click listener that passes two captured sets, a TextView and a Runnable to MainActivity's
 * saveEntryOptions.
 */
public final class SaveEntryOptionsListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Set<String> zones;
    public final Set<String> confirms;
    public final TextView status;
    public final Runnable refresh;

    public SaveEntryOptionsListener(MainActivity activity, Set<String> zones, Set<String> confirms, TextView status, Runnable refresh) {
        this.activity = activity;
        this.zones = zones;
        this.confirms = confirms;
        this.status = status;
        this.refresh = refresh;
    }

    @Override
    public final void onClick(View view) {
        this.activity.saveEntryOptions(this.zones, this.confirms, this.status, this.refresh, view);
    }
}
