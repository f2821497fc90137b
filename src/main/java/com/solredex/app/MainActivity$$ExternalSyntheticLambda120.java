package com.solredex.app;

import android.view.View;

import java.util.List;

/**
 * Click listener that passes its five captured values and the clicked view to MainActivity's
 * addSingleChips lambda.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda120 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.Pick f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ List f$3;
    public final /* synthetic */ String[] f$4;

    /**
     * The captured values are stored once here and reused unchanged on every click.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda120(MainActivity mainActivity, MainActivity.Pick pick, String str, List list, String[] strArr) {
        this.f$0 = mainActivity;
        this.f$1 = pick;
        this.f$2 = str;
        this.f$3 = list;
        this.f$4 = strArr;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$addSingleChips$41$com_solredex_app_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
