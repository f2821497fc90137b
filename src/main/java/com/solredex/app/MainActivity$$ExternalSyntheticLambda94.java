package com.solredex.app;

import android.view.View;

/**
 * Click listener that passes its captured schedule arrays, flag, Runnable, Week and string to a
 * showSettings lambda.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda94 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ int[] f$2;
    public final /* synthetic */ int[] f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ Runnable f$5;
    public final /* synthetic */ ScheduleSecurity.Week f$6;
    public final /* synthetic */ String f$7;

    /**
     * The arrays are stored by reference, so edits to them are seen when the click happens.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda94(MainActivity mainActivity, boolean[] zArr, int[] iArr, int[] iArr2, boolean z, Runnable runnable, ScheduleSecurity.Week week, String str) {
        this.f$0 = mainActivity;
        this.f$1 = zArr;
        this.f$2 = iArr;
        this.f$3 = iArr2;
        this.f$4 = z;
        this.f$5 = runnable;
        this.f$6 = week;
        this.f$7 = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$showSettings$114$com_solredex_app_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, view);
    }
}
