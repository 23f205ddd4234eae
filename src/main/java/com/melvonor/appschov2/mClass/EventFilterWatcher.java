/*
 * Plugs the event items into the generic list search. After the base class checks title and
 * content, this subclass offers a date text, then the location. The date is one long-style day, or
 * a "start - end" range when the two fall on different days. It builds EventsAdapter around the
 * fragment for both the full list and the filtered list.
 */
package com.melvonor.appschov2.mClass;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.melvonor.appschov2.adapters.EventsAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Live search of the events list (EventsFragment): title, then content, then the dates in the
 * device's long date style ("start" or "start - end" when they fall on different days), then the
 * location (see ListFilterWatcher).
 */
public class EventFilterWatcher extends ListFilterWatcher {

    /**
     * Kept only because EventsAdapter is built with the fragment rather than a context.
     */
    private Fragment fragment;

    public EventFilterWatcher(Fragment fragment, View rootView, RecyclerView recyclerView, EditText searchField,
                              RecyclerView.LayoutManager layoutManager, ArrayList<HashMap<String, String>> posts) {
        // The base class gets its context from the root view.
        super(rootView.getContext(), rootView, recyclerView, searchField, layoutManager, posts);
        this.fragment = fragment;
    }

    @Override
    protected RecyclerView.Adapter fullAdapter(ArrayList<HashMap<String, String>> posts) {
        return new EventsAdapter(posts, fragment);
    }

    @Override
    protected RecyclerView.Adapter filteredAdapter(ArrayList<HashMap<String, String>> matches, String query) {
        return new EventsAdapter(matches, query, fragment);
    }

    @Override
    protected String[] searchTexts(HashMap<String, String> post, DateFormat formatter, SimpleDateFormat parser) {
        // An event without "location" contributes an empty text, which the base class skips.
        String location = "";
        if (post.containsKey("location"))
            location = post.get("location");

        // A date in the long style is never a single character, so the length rule skips only "".
        String formatedDate = "";
        try {
            // A missing "start" or any parse failure lands in the catch below and leaves the date
            // empty. A bad "end" does the same, even when "start" parsed.
            Date initialDate = parser.parse(post.get("start"));
            String endTime = "";
            if (post.containsKey("end")) {
                Date endDate = parser.parse(post.get("end"));
                // Formatted strings are compared, not instants: an event from 09:00 to 17:00 on
                // one day gives only the start, while one ending the next day gives "start - end".
                if (!formatter.format(initialDate).equals(formatter.format(endDate)))
                    endTime = " - " + formatter.format(endDate);
            }
            formatedDate = formatter.format(initialDate) + endTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Order matters: the date is tested before the location, and the base class stops at the
        // first match.
        return new String[]{formatedDate, location};
    }
}
