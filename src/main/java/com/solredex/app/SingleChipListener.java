/*
 * Forwards a chip click to MainActivity.pickSingleChip, together with the Pick, this listener's
 * option, and the chip list and option array captured at construction. The list and array are kept
 * by reference, so pickSingleChip sees their current state when the click happens.
 */
package com.solredex.app;

import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Click listener that passes its five captured values and the clicked view to MainActivity's
 * pickSingleChip.
 */
public final class SingleChipListener implements View.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.Pick pick;
    public final String option;
    public final List<TextView> chips;
    public final String[] options;

    public SingleChipListener(MainActivity activity, MainActivity.Pick pick, String option, List<TextView> chips, String[] options) {
        this.activity = activity;
        this.pick = pick;
        this.option = option;
        this.chips = chips;
        this.options = options;
    }

    @Override
    public final void onClick(View view) {
        this.activity.pickSingleChip(this.pick, this.option, this.chips, this.options, view);
    }
}
