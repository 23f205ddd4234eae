/*
 * Inflates the about layout and fills its RecyclerView from an AboutAdapter, picking the layout
 * manager by screen size. On large screens, fewer than 3 items get a staggered grid with one
 * column per item; otherwise the grid has 3 columns when rotated and 2 when not. Other screens get
 * a single-column vertical list. onPause adds nothing beyond the superclass.
 */
package com.melvonor.appschov2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvonor.appschov2.adapters.AboutAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;

/**
 * Fragment showing the about section
 */
public class AboutFragment extends Fragment {

    private String tag = getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        Context context = rootView.getContext();

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        AboutAdapter adapter = new AboutAdapter();

        RecyclerView.LayoutManager layoutManager;

        if (AppUtils.isLargeScreen(context)) {
            // Sizing columns to the item count places each of a few items in its own column. For
            // example, 2 items give a 2-column grid.
            if (adapter.getItemCount() < 3) {
                recyclerView.setHasFixedSize(true);
                if (AppUtils.isDisplayRotated(context)) {
                    // Both orientation constants denote vertical, so rotation does not change the
                    // layout in this branch.
                    layoutManager = new StaggeredGridLayoutManager(adapter.getItemCount(), StaggeredGridLayoutManager.VERTICAL);
                } else {
                    layoutManager = new StaggeredGridLayoutManager(adapter.getItemCount(), RecyclerView.VERTICAL);
                }
                recyclerView.setLayoutManager(layoutManager);

            } else {
                if (AppUtils.isLargeScreen(context)) {
                    recyclerView.setHasFixedSize(true);
                    if (AppUtils.isDisplayRotated(context)) {
                        // Rotated large screens have room for 3 columns, while upright ones use 2.
                        layoutManager = new StaggeredGridLayoutManager(3, RecyclerView.VERTICAL);
                    } else {
                        layoutManager = new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL);
                    }
                    recyclerView.setLayoutManager(layoutManager);

                }
            }
        } else {
            recyclerView.setHasFixedSize(true);
            // Small screens stack items in one vertical list.
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

        }


        // The adapter is attached after the layout manager, which is set in every branch reachable
        // here.
        recyclerView.setAdapter(adapter);


        return rootView;
    }



    @Override
    public void onPause() {
        super.onPause();

    }



}
