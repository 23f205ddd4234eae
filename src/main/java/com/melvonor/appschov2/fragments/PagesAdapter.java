package com.melvonor.appschov2.fragments;

import android.support.v4.b.m;
import android.support.v4.b.r;
import android.support.v4.b.x;

import java.util.HashMap;

public class PagesAdapter extends x {

    // Tag for debugging
    private String tag = this.getClass().getSimpleName();
    private HashMap<String, m> pages;

    public PagesAdapter(r fm, HashMap<String, m> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public m a(int position) {
        // Keys must run from "page_0" to "page_" + (size - 1). A missing key makes this return
        // null.
        return this.pages.get("page_" + position);
    }

    @Override
    public int b() {
        return pages.size();
    }
}
