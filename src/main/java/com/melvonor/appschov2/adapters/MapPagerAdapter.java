/*
 * Serves pages from a ready-made map of fragments keyed "page_0", "page_1" and so on, with the
 * page count supplied separately.
 */
package com.melvonor.appschov2.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.HashMap;

public class MapPagerAdapter extends FragmentPagerAdapter {
    private int pageCount;
    private HashMap<String, Fragment> pages;
    private String tag = getClass().getSimpleName();

    public MapPagerAdapter(FragmentManager manager, int pageCount, HashMap<String, Fragment> pages) {
        super(manager);
        this.pageCount = pageCount;
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int i) {
        // Position 2 reads the key "page_2", and a missing key returns null.
        return this.pages.get("page_" + i);
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }
}
