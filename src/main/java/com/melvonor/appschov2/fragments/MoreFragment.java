/*
 * Shows a slide-up menu over the pager and reports taps to ViewPagerActivity instead of switching
 * screens itself. The menu slides in when created and whenever the fragment is shown again.
 * hideMenu slides it out and returns the animation length, so the activity can wait before hiding
 * the fragment. The public delay field tells the activity whether the menu is open.
 */
package com.melvonor.appschov2.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewPagerActivity;

/**
 * The "More" overlay of the public pager, placed in frame_more by ViewPagerActivity. Its items
 * open the other screens through ViewPagerActivity.selectTabDelayed(1..6): 1 Facebook, 2 Twitter,
 * 3 YouTube, 4 messaging, 5 Dailymotion, 6 contact. A tap outside the menu closes it and restores
 * the selected tab.
 */
public class MoreFragment extends Fragment {

    /**
     * Length in ms of the slide animations of the menu.
     */
    private static final int ANIMATION_DURATION = 250;

    /**
     * The animation length while the menu is open (above 50), 0 once hideMenu has run.
     */
    public int delay = 0;

    /**
     * The sliding part; the background around it receives the outside taps.
     */
    private View menuView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more, container, false);
        menuView = rootView.findViewById(R.id.more_menu);

        // Each item's position in this array is the id selectTabDelayed takes, minus one.
        int[] items = new int[]{R.id.more_facebook, R.id.more_twitter, R.id.more_youtube,
                R.id.more_messaging, R.id.more_dailymotion, R.id.more_contact};
        for (int i = 0; i < items.length; i++) {
            // Copied into a final local on each pass because the listener captures it. For
            // example, the fourth item, index 3, sends 4 (messaging).
            final int id = i + 1;
            rootView.findViewById(items[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ViewPagerActivity) getActivity()).selectTabDelayed(id);
                }
            });
        }

        // Outside the menu: close it and give the bar back its selected tab.
        rootView.findViewById(R.id.more_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViewPagerActivity) getActivity()).selectTabDelayed(0);
                ((ViewPagerActivity) getActivity()).restoreSelectedTab();
            }
        });

        // Runs on first creation only. A fragment that is hidden and shown again keeps its view,
        // so later appearances go through onHiddenChanged.
        showMenu();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showMenu();
        }
    }

    /**
     * Slides the menu up from the bottom and marks it open.
     */
    private void showMenu() {
        // slide(1, 0) starts one menu height down, just below its own bottom edge, and ends in
        // place.
        menuView.startAnimation(slide(1, 0));
        delay = ANIMATION_DURATION;
    }

    /**
     * Slides the menu down and marks it closed. Returns the animation length in ms, after which
     * the caller hides this fragment.
     */
    public int hideMenu() {
        Animation animation = slide(0, 1);
        // Fill-after keeps the menu at its slid-down position once the animation ends, so it does
        // not jump back into view before the fragment is hidden.
        animation.setFillAfter(true);
        menuView.startAnimation(animation);
        delay = 0;
        return ANIMATION_DURATION;
    }

    /**
     * A vertical slide of the menu from fromY to toY, in menu heights.
     */
    private Animation slide(float fromY, float toY) {
        // RELATIVE_TO_SELF makes the values fractions of the menu's own size. X stays 0, and Y
        // runs from fromY to toY; for example, 1 is one full menu height down.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(ANIMATION_DURATION);
        return animation;
    }
}
