/*
 * Plugs the news items into the generic list search. The base class matches title and content, and
 * this subclass adds one more text: the item's start date rewritten in the long style. It also
 * supplies NewsAdapter for both the full list and the filtered list.
 */
package com.melvonor.appschov2.mClass;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.melvonor.appschov2.adapters.NewsAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Live search of the news lists (NewsFragment, NewsFragment2): title, then content, then the start
 * date in the device's long date style (see ListFilterWatcher).
 */
public class AgendaFilterWatcher extends ListFilterWatcher {

    /**
     * The context is kept by the base class and handed to every NewsAdapter built here.
     */
    public AgendaFilterWatcher(Context context, View rootView, RecyclerView recyclerView, EditText searchField,
                               RecyclerView.LayoutManager layoutManager, ArrayList<HashMap<String, String>> items) {
        super(context, rootView, recyclerView, searchField, layoutManager, items);
    }

    @Override
    protected RecyclerView.Adapter fullAdapter(ArrayList<HashMap<String, String>> items) {
        return new NewsAdapter(items, context);
    }

    @Override
    protected RecyclerView.Adapter filteredAdapter(ArrayList<HashMap<String, String>> matches, String query) {
        // Passing the query lets NewsAdapter highlight it in the matches.
        return new NewsAdapter(matches, context, query);
    }

    @Override
    protected String[] searchTexts(HashMap<String, String> item, DateFormat formatter, SimpleDateFormat parser) {
        // Stays empty when "start" is absent or fails to parse, and the base class skips an empty
        // text.
        String dateString = "";
        if (item.containsKey("start")) {
            try {
                // The stored value is read with the base class's "yyyy-MM-dd HH:mm:ss Z" parser
                // and written in the locale's long style, so the search sees the date as the user
                // does.
                dateString = formatter.format(parser.parse(item.get("start")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new String[]{dateString};
    }
}
