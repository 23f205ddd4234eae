/*
 * Acts as the TextWatcher on a list's search field, reacting only after each edit. Every edit
 * rebuilds the displayed list from the full item list it keeps. An empty query restores all items
 * behind an animated adapter. Otherwise, each item's title, content and subclass texts are tested,
 * and the matches go to an unanimated adapter. Both paths first reset the tablet column count and
 * the visibility of the no-result view.
 */
package com.melvonor.appschov2.mClass;

import android.content.Context;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.melvonor.appschov2.animation.AnimatedAdapter;
import com.melvonor.appschov2.igefi.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Live search of a loaded list (AgendaFilterWatcher, EventFilterWatcher). On each change of the
 * search field the items are matched against the text, case-insensitively, by title, then content,
 * then the texts the subclass gives (each only when longer than one character); the list shows the
 * matches with the text highlighted, or every item again when the field is empty. The no-result
 * text shows when nothing matches.
 */
public abstract class ListFilterWatcher implements TextWatcher {

    /**
     * Protected so that subclasses can build their adapters with it.
     */
    protected Context context;
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * The full list as loaded; every search runs against all of it.
     */
    private ArrayList<HashMap<String, String>> items;

    /**
     * searchField and layoutManager are taken as the fragments pass them but not kept: the watcher
     * is added to the field, and setColumns makes its own layout manager.
     */
    protected ListFilterWatcher(Context context, View rootView, RecyclerView recyclerView, EditText searchField,
                                RecyclerView.LayoutManager layoutManager, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        // The list is kept by reference, so items added to it later are searched too.
        this.items = items;
    }

    /** The adapter for the whole list, shown when the field is empty. */
    protected abstract RecyclerView.Adapter fullAdapter(ArrayList<HashMap<String, String>> items);

    /** The adapter for the matches, highlighting the query. */
    protected abstract RecyclerView.Adapter filteredAdapter(ArrayList<HashMap<String, String>> matches, String query);

    /** The texts matched after title and content (dates are read with parser, written with formatter). */
    protected abstract String[] searchTexts(HashMap<String, String> item, DateFormat formatter, SimpleDateFormat parser);

    /**
     * Only afterTextChanged does any work, and the two earlier callbacks are left empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String query = s.toString();
        // Looked up on every change and expected to exist in the root view.
        View noPostText = rootView.findViewById(R.id.no_post);

        // Clearing the field shows the no-result text only if the loaded list itself is empty.
        if (query.isEmpty()) {
            setColumns(items.size());
            noPostText.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);

            // Only the full list is animated, and the filtered list is swapped in directly.
            AnimatedAdapter animated = new AnimatedAdapter(fullAdapter(items));
            animated.setInterpolator(new FastOutLinearInInterpolator());
            animated.setDuration(context.getResources().getInteger(R.integer.small_img));
            recyclerView.setAdapter(animated);
            return;
        }

        ArrayList<HashMap<String, String>> filteredList = new ArrayList<>();
        // Built once per change and shared by every item's searchTexts call.
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        // Stored dates are expected in this pattern, with a numeric zone offset.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
        // Quoting makes characters like "." or "+" match literally, so a query such as "c++"
        // neither fails to compile nor matches by regex rules.
        Pattern pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);

        for (HashMap<String, String> item : items) {
            // The escape text is normalised only in the copies matched here.
            String title = item.get("title").replace("\\u0026", " &").replace("#65279;", " ");
            String content = item.get("content").replace("\\u0026", " &").replace("#65279;", " ");
            // Computed for every item, before the title and content results are known.
            String[] texts = searchTexts(item, formatter, parser);

            boolean found = pattern.matcher(title).find() || pattern.matcher(content).find();
            for (int i = 0; !found && i < texts.length; i++) {
                // A one-character text can never match, and an empty one is skipped.
                found = texts[i].length() > 1 && pattern.matcher(texts[i]).find();
            }
            if (found) {
                // The original map is added, not the normalised copy, so adapters see the stored
                // text.
                filteredList.add(item);
            }
        }

        setColumns(filteredList.size());
        noPostText.setVisibility(filteredList.size() == 0 ? View.VISIBLE : View.GONE);

        // Passing the raw query lets the adapter highlight it.
        recyclerView.setAdapter(filteredAdapter(filteredList, query));
    }

    /**
     * The fragments' column rule: on a tablet, 1 or 2 items get that many columns, otherwise 3 in
     * landscape and 2 in portrait. Phones keep their list.
     */
    private void setColumns(int size) {
        // On phones the layout manager is never touched.
        if (!AppUtils.isLargeScreen(rootView.getContext())) {
            return;
        }
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager;
        // Zero matches fall through to the rotation rule, so an empty result in portrait still
        // gets 2 columns.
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
