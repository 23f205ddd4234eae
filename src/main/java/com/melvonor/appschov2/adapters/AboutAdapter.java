/*
 * Shows a fixed list of three static rows, each with its own layout. getItemViewType returns the
 * row's layout resource id, RecyclerView passes that id back to onCreateViewHolder as the view
 * type, and createHolder inflates it directly, so no switch over types is needed. Binding does
 * nothing because the rows carry no data.
 */
package com.melvonor.appschov2.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvonor.appschov2.igefi.R;

import java.util.ArrayList;

public class AboutAdapter extends RecyclerView.Adapter {
    /**
     * List order is display order, so position 0 shows layoutIds.get(0). Adding a row needs only
     * another layout id here.
     */
    private ArrayList<Integer> layoutIds = new ArrayList<>();
    private String tag = getClass().getSimpleName();

    public void bindHolder(AboutHolder aboutHolder, int i) {
    }

    // The view type is the layout resource id to inflate
    public AboutHolder createHolder(ViewGroup viewGroup, int viewType) {
        return new AboutHolder(LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false));
    }

    public AboutAdapter() {
        this.layoutIds.add(0, R.layout.row_about_well);
        this.layoutIds.add(1, R.layout.row_about_desc);
        this.layoutIds.add(2, R.layout.row_about_visit);
    }

    @Override
    public int getItemCount() {
        return this.layoutIds.size();
    }

    @Override
    public int getItemViewType(int i) {
        Log.d(this.tag, String.valueOf(i));
        return this.layoutIds.get(i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindHolder((AboutHolder) holder, i);
    }

    public static class AboutHolder extends RecyclerView.ViewHolder {
        public AboutHolder(View view) {
            super(view);
        }
    }
}
