/*
 * Wraps another adapter, forwarding item count, view type, id, holder creation, recycling and
 * observer registration to it. After each bind it starts the animators a subclass builds for the
 * row view. animateFirstOnly stays true, so only rows at a higher adapter position than any
 * animated before are animated. Other rows are returned to their resting state through
 * ViewResetter.
 */
package com.melvonor.appschov2.animation;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public abstract class AnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RecyclerView.Adapter<RecyclerView.ViewHolder> wrappedAdapter;
    /**
     * Milliseconds, applied to every animator on each animated bind.
     */
    private int duration = 500;
    private Interpolator interpolator = new LinearInterpolator();
    /**
     * Starting at -1 lets position 0 animate on its first bind.
     */
    private int lastPosition = -1;
    private boolean animateFirstOnly = true;

    public AnimationAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        this.wrappedAdapter = adapter;
    }

    protected abstract Animator[] getAnimators(View view);

    /*
     * WRAPPED ADAPTER
     */

    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Registering the RecyclerView's observer on the wrapped adapter as well means its notify
        // calls also update the list shown through this wrapper.
        super.registerAdapterDataObserver(observer);
        this.wrappedAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        this.wrappedAdapter.unregisterAdapterDataObserver(observer);
    }

    /*
     * ANIMATION
     */

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        this.wrappedAdapter.onViewRecycled(holder);
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        wrappedAdapter.onBindViewHolder(holder, position);
        // Compares the holder's adapter position, not the position argument. Example: binds at 0,
        // 1 and 2 animate and leave lastPosition at 2. Binding 1 again after scrolling back takes
        // the reset path instead.
        int adapterPosition = holder.getAdapterPosition();
        // Resetting matters for recycled views, which may still carry alpha, scale or translation
        // left from an earlier animation.
        if (!animateFirstOnly || adapterPosition > lastPosition) {
            View view = holder.itemView;
            Animator[] animators = getAnimators(view);
            for (Animator anim : animators) {
                anim.setDuration(duration).start();
                anim.setInterpolator(interpolator);
            }
            lastPosition = adapterPosition;
        } else
            ViewResetter.resetViewState(holder.itemView);
    }

    /*
     * PROPERTIES
     */

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }
}
