package com.melvonor.appschov2.animation;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Interpolator;

public class ViewResetter {
    /**
     * Half the measured height and width use integer division, so 101 gives 50. Before the first
     * measure, both are 0.
     */
    public static void resetViewState(View view) {
        ViewCompat.c(view, 1.0f);
        ViewCompat.h(view, 1.0f);
        ViewCompat.g(view, 1.0f);
        ViewCompat.b(view, 0.0f);
        ViewCompat.a(view, 0.0f);
        ViewCompat.d(view, 0.0f);
        ViewCompat.f(view, 0.0f);
        ViewCompat.e(view, 0.0f);
        ViewCompat.j(view, view.getMeasuredHeight() / 2);
        ViewCompat.i(view, view.getMeasuredWidth() / 2);
        ViewCompat.animate(view).setInterpolator((Interpolator) null).b(0);
    }
}
