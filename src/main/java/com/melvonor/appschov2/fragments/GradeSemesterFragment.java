/*
 * Shows one year of grades as an animated list. newInstance stores the caller's bundle as the
 * arguments. onCreateView parses the bundle's "grades" string, hands the object to
 * GradeSemesterAdapter and wraps that adapter in AnimatedAdapter, so the rows slide and fade in.
 */
package com.melvonor.appschov2.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvonor.appschov2.adapters.GradeSemesterAdapter;
import com.melvonor.appschov2.animation.AnimatedAdapter;
import com.melvonor.appschov2.igefi.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the grades pager: the groups of one year, from the "grades" argument (the JSON
 * object of that year, whose "data" array GradeSemesterAdapter lists).
 */
public class GradeSemesterFragment extends Fragment {

    /**
     * Log tag: the simple name of the runtime class.
     */
    private String tag = getClass().getSimpleName();

    /**
     * The bundle must carry the year under "grades" as a JSON object string. Arguments are kept
     * when the fragment is re-created, so the page can be rebuilt from them alone.
     */
    public static GradeSemesterFragment newInstance(Bundle bundle) {
        GradeSemesterFragment fragment = new GradeSemesterFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the fragment_about layout, which holds the recyclerView looked up below.
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));

        // An unparsable year leaves the list empty.
        try {
            JSONObject grades = new JSONObject(getArguments().getString("grades"));
            GradeSemesterAdapter adapter = new GradeSemesterAdapter(rootView.getContext(), grades);
            AnimatedAdapter animatedAdapter = new AnimatedAdapter(adapter);
            animatedAdapter.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
            // The duration comes from the no_img integer resource, while YoutubeFeedFragment uses
            // big_img.
            animatedAdapter.setDuration(getResources().getInteger(R.integer.no_img));
            recyclerView.setAdapter(animatedAdapter);
        } catch (JSONException e) {
            Log.e(tag, e.toString());
        }

        return rootView;
    }
}
