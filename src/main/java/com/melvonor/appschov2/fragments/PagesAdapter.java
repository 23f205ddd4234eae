/*
 * Supplies pager fragments from a map keyed "page_" plus the position, so position 0 reads
 * "page_0". The adapter keeps the caller's map itself, so the page count always follows that map's
 * current size.
 */
package com.melvonor.appschov2.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.HashMap;

public class PagesAdapter extends FragmentStatePagerAdapter {

    // Tag for debugging
    private String tag = this.getClass().getSimpleName();
    private HashMap<String, Fragment> pages;

    public PagesAdapter(FragmentManager fm, HashMap<String, Fragment> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        // A missing key, such as a gap in the "page_" numbering, makes HashMap.get return null
        // here.
        return this.pages.get("page_" + position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
