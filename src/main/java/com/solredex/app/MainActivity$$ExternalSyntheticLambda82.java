package com.solredex.app;

import android.view.View;
import android.widget.TextView;

import java.util.Set;

/**
 * Click listener that passes two captured sets, a TextView and a Runnable to a showSettings
 * lambda.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda82 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Set f$1;
    public final /* synthetic */ Set f$2;
    public final /* synthetic */ TextView f$3;
    public final /* synthetic */ Runnable f$4;

    /**
     * The sets are stored by reference, so changes made on one click are seen by later clicks.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda82(MainActivity mainActivity, Set set, Set set2, TextView textView, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = set;
        this.f$2 = set2;
        this.f$3 = textView;
        this.f$4 = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$showSettings$119$com_solredex_app_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
