/*
 * Returns a view to its resting state. Alpha and scale go to 1, translation and rotation go to 0,
 * and the pivot moves to the centre of the measured size using integer division. The interpolator
 * and start delay of the view's ViewPropertyAnimator are cleared.
 */
package com.melvonor.appschov2.animation;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewResetter {
    public static void resetViewState(View view) {
        ViewCompat.setAlpha(view, 1.0f);
        ViewCompat.setScaleY(view, 1.0f);
        ViewCompat.setScaleX(view, 1.0f);
        ViewCompat.setTranslationY(view, 0.0f);
        ViewCompat.setTranslationX(view, 0.0f);
        ViewCompat.setRotation(view, 0.0f);
        ViewCompat.setRotationY(view, 0.0f);
        ViewCompat.setRotationX(view, 0.0f);
        ViewCompat.setPivotY(view, view.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);
        ViewCompat.animate(view).setInterpolator(null).setStartDelay(0);
    }
}
