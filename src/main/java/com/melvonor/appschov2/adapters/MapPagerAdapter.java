package com.melvonor.appschov2.adapters;

import android.support.v4.b.m;
import android.support.v4.b.r;
import android.support.v4.b.v;

import java.util.HashMap;

public class MapPagerAdapter extends v {
    private int pageCount;
    private HashMap<String, m> pages;
    private String tag = getClass().getSimpleName();

    public MapPagerAdapter(r manager, int i, HashMap<String, m> map) {
        super(manager);
        this.pageCount = i;
        this.pages = map;
    }

    @Override // android.support.v4.b.v
    public m a(int i) {
        // Pages are looked up by keys "page_0", "page_1" and so on. A missing key returns null.
        return this.pages.get("page_" + i);
    }

    @Override
    public int b() {
        // The count comes from the constructor, not from the map's size.
        return this.pageCount;
    }
}
