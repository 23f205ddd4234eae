/*
 * Supplies the animators that AnimationAdapter plays on each row as it enters: a vertical slide
 * and a fade. The wrapped adapter, interpolator and duration are inherited from the base class,
 * which is where callers set them.
 */
package com.melvonor.appschov2.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The entry animation of the app's lists: each row slides up from one row height below and fades
 * in. ViewResetter.resetViewState puts both properties back for rows shown without it.
 */
public class AnimatedAdapter extends AnimationAdapter {

    /**
     * The wrapped adapter may be typed on its own holder class; rows are passed through to it
     * unchanged, so the holders it gets are always its own.
     */
    @SuppressWarnings("unchecked")
    public AnimatedAdapter(RecyclerView.Adapter adapter) {
        super(adapter);
    }

    @Override
    protected Animator[] getAnimators(View view) {
        // The slide starts one measured row height below the row's place. For example, a row
        // measured at 120 px starts 120 px lower and ends at 0. A row not yet measured (height 0)
        // only fades.
        return new Animator[]{
                ObjectAnimator.ofFloat(view, "translationY", view.getMeasuredHeight(), 0),
                ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        };
    }
}
