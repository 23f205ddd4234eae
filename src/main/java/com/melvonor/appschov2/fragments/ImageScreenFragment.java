/*
 * Builds a still screen entirely from its arguments: two drawable resource ids and a text, set on
 * the reused onboarding layout. Nothing is loaded or refreshed.
 */
package com.melvonor.appschov2.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;

/**
 * A still screen: the "screen_selector" drawable as background, the "img_top" drawable at the top
 * and the "text" argument below it. Shown in place of messaging when messaging is disabled.
 */
public class ImageScreenFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_on_boarding, container, false);
        Bundle arguments = getArguments();

        // Both ids are read with getInt, which yields 0 for a missing key, so the caller has to
        // pass all three arguments.
        rootView.setBackgroundResource(arguments.getInt("screen_selector"));

        ImageView imageView = (ImageView) rootView.findViewById(R.id.section_img);
        imageView.setImageResource(arguments.getInt("img_top"));

        TextView textView = (TextView) rootView.findViewById(R.id.section_description);
        textView.setText(arguments.getString("text"));

        return rootView;
    }
}
