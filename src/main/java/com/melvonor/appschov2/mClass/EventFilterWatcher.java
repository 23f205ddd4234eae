package com.melvonor.appschov2.mClass;

import android.support.v4.app.Fragment;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.melvonor.appschov2.adapters.EventsAdapter;
import com.melvonor.appschov2.animation.AnimatedAdapter;
import com.melvonor.appschov2.igefi.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Live search of the events list (EventsFragment). On each change of the search field the loaded
 * events are matched against the text, case-insensitively, by title, then content, then the dates
 * in the device's long date style ("start" or "start - end" when they fall on different days),
 * then the location; the list shows the matches with the text highlighted, or every event again
 * when the field is empty. The no-result text shows when nothing matches.
 */
public class EventFilterWatcher implements TextWatcher {

    private String tag = this.getClass().getSimpleName();
    private Fragment fragment;
    private View rootView;
    private RecyclerView recyclerView;
    private EditText searchField;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The full list as loaded; every search runs against all of it.
     */
    private ArrayList<HashMap<String, String>> posts;

    public EventFilterWatcher(Fragment fragment, View rootView, RecyclerView recyclerView, EditText searchField,
                              RecyclerView.LayoutManager layoutManager, ArrayList<HashMap<String, String>> posts) {
        this.fragment = fragment;
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.searchField = searchField;
        this.layoutManager = layoutManager;
        this.posts = posts;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String query = s.toString();
        View noPostText = rootView.findViewById(R.id.no_post);

        if (query.isEmpty()) {
            setColumns(posts.size());
            noPostText.setVisibility(posts.size() == 0 ? View.VISIBLE : View.GONE);

            EventsAdapter adapter = new EventsAdapter(posts, fragment);
            AnimatedAdapter animated = new AnimatedAdapter(adapter);
            animated.setInterpolator(new FastOutLinearInInterpolator());
            animated.setDuration(rootView.getResources().getInteger(R.integer.small_img));
            recyclerView.setAdapter(animated);
            return;
        }

        ArrayList<HashMap<String, String>> filteredList = new ArrayList<>();
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        Pattern pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);

        for (int i = 0; i < posts.size(); i++) {
            // The escape text is normalised only in the copies matched here.
            String title = posts.get(i).get("title").replace("\\u0026", " &").replace("#65279;", " ");
            String content = posts.get(i).get("content").replace("\\u0026", " &").replace("#65279;", " ");
            String location = "";
            if (posts.get(i).containsKey("location"))
                location = posts.get(i).get("location");

            String formatedDate = "";
            try {
                Date initialDate = parser.parse(posts.get(i).get("start"));
                String endTime = "";
                if (posts.get(i).containsKey("end")) {
                    Date endDate = parser.parse(posts.get(i).get("end"));
                    if (!formatter.format(initialDate).equals(formatter.format(endDate)))
                        endTime = " - " + formatter.format(endDate);
                }
                formatedDate = formatter.format(initialDate) + endTime;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (pattern.matcher(title).find()) {
                filteredList.add(posts.get(i));
            } else if (pattern.matcher(content).find()) {
                filteredList.add(posts.get(i));
            } else if (pattern.matcher(formatedDate).find()) {
                filteredList.add(posts.get(i));
            } else if (location.length() > 1 && pattern.matcher(location).find()) {
                filteredList.add(posts.get(i));
            }
        }
        Log.i(tag, "query: " + query + " matches: " + filteredList.size());

        setColumns(filteredList.size());
        noPostText.setVisibility(filteredList.size() == 0 ? View.VISIBLE : View.GONE);

        EventsAdapter filteredAdapter = new EventsAdapter(filteredList, query, fragment);
        recyclerView.setAdapter(filteredAdapter);
    }

    /**
     * The fragment's column rule: on a tablet, 1 or 2 events get that many columns, otherwise 3 in
     * landscape and 2 in portrait. Phones keep their list.
     */
    private void setColumns(int size) {
        if (!AppUtils.isLargeScreen(rootView.getContext())) {
            return;
        }
        recyclerView.setHasFixedSize(true);
        if (size < 3 && size > 0) {
            layoutManager = new StaggeredGridLayoutManager(size, StaggeredGridLayoutManager.VERTICAL);
        } else if (AppUtils.isDisplayRotated(rootView.getContext())) {
            layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        } else {
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        }
        recyclerView.setLayoutManager(layoutManager);
    }
}
