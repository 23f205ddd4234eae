/*
 * Always reports zero items, so a RecyclerView that uses it shows an empty list and never asks it
 * to create or bind rows.
 */
package com.melvonor.appschov2.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class PlaceholderAdapter extends RecyclerView.Adapter {
    public void bindHolder(PlaceholderHolder placeholderHolder, int i) {
    }

    public PlaceholderHolder createHolder(ViewGroup viewGroup, int i) {
        return null;
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    /**
     * An inner class, not a static one, so each instance needs an enclosing adapter. createHolder
     * returns null instead of building one.
     */
    public class PlaceholderHolder extends RecyclerView.ViewHolder {
        protected PlaceholderHolder() {
            super(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindHolder((PlaceholderHolder) holder, i);
    }
}
