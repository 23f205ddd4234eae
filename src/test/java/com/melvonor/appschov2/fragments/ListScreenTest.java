/*
 * Helpers shared by the list screen tests, built on StubServerTest's server, config and waits.
 * Fragments are passed as Suppliers, so each poll sees whatever fragment the frame shows at that
 * moment. Rows are read from the RecyclerView's laid-out children rather than from the adapter, so
 * only rows on screen count. Helpers that change the server's data put it back in a finally block,
 * even when opening the screen fails.
 */
package com.melvonor.appschov2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.adapters.PlaceholderAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewPagerActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the list screen tests (news, events, feeds, messaging): wait for the list, read its rows. */
abstract class ListScreenTest extends StubServerTest {

    /** Waits until the fragment's list holds an answer's rows (not placeholders) and is laid out. */
    static RecyclerView shownList(Supplier<Fragment> fragment) {
        // Waits until there is a fragment with a view, a recyclerView in it with a real adapter
        // set, and no layout pending, so the rows read next are bound.
        settleUntil(() -> {
            Fragment shown = fragment.get();
            RecyclerView list = shown == null || shown.getView() == null ? null : shown.getView().findViewById(R.id.recyclerView);
            return list != null && list.getAdapter() != null && !(list.getAdapter() instanceof PlaceholderAdapter)
                    && !list.isLayoutRequested();
        });
        // Read through the Supplier again, since the fragment may have changed while waiting.
        return fragment.get().getView().findViewById(R.id.recyclerView);
    }

    /** Lets the list lay out again (after a search changed its adapter). */
    static void settle(RecyclerView list) {
        settleUntil(() -> !list.isLayoutRequested());
    }

    /** The text of the view with this id in each row shown. */
    static List<String> rowTexts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Child views only: with 20 items and 6 rows on screen the list has 6 entries.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            // A row without this view gives null, so there is still one entry per row and
            // positions line up.
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    /** The first row showing this text in the view with this id. */
    static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            // An exact, case-sensitive match; the first matching row wins.
            if (view != null && view.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + rowTexts(list, textId));
    }

    /** The fragment of this class shown in the activity's frame, else null. */
    static Supplier<Fragment> shownIn(FragmentActivity activity, Class<? extends Fragment> type) {
        // Null while the frame shows no fragment or one of another class.
        return () -> type.isInstance(shownScreen(activity)) ? shownScreen(activity) : null;
    }

    /** The activity (or a row through the application context) started last a view of this link. */
    void assertOpenedLink(Activity activity, String url) {
        // getNextStartedActivity takes the intent off the queue, so each start can be asserted
        // only once.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (opened == null) {
            // Starts made through the application context are queued there rather than on the
            // activity.
            opened = shadowOf(config).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }

    /** A refresh that gets the news again leaves their search field with as many watchers as before. */
    static void assertARefreshKeepsTheSearchWatchers(View newsScreen) {
        EditText search = newsScreen.findViewById(R.id.search);
        SwipeRefreshLayout swipe = newsScreen.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Counted before the refresh: a refresh that adds its TextWatcher again would raise this
        // by one.
        int watchers = shadowOf(search).getWatchers().size();
        pullToRefresh(swipe);
        settleUntil(() -> !swipe.isRefreshing());
        assertEquals(watchers, shadowOf(search).getWatchers().size());
    }

    /** On a large screen, with the stand-in's list under this key emptied: the list that open shows. */
    static RecyclerView openWithEmptyListOnALargeScreen(String dataKey, Supplier<RecyclerView> open) {
        // The "+" adds large to the current qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers("+large");
        // The original list is kept and the key is given an empty array before the screen opens.
        JsonElement items = server.data().remove(dataKey);
        server.data().add(dataKey, new JsonArray());
        try {
            return open.get();
        } finally {
            // Runs even if open fails, so later tests see the original data.
            server.data().add(dataKey, items);
        }
    }

    /** The list shows nothing, in the two columns of an upright large screen. */
    static void assertEmptyTwoColumnGrid(RecyclerView list) {
        assertEquals(0, list.getAdapter().getItemCount());
        // Two spans is the column count this helper expects on an upright large screen.
        assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    /** Opens messaging in the public pager, as the More overlay's item does; returns its view. */
    static View openMessaging(ViewPagerActivity pager) {
        // Tab 4 is the one the More item selects for messaging.
        pager.selectTab(4);
        // Also waits for the view, since the caller looks up views in it.
        waitUntil(() -> shownScreen(pager) instanceof MessagingFragment && shownScreen(pager).getView() != null);
        return shownScreen(pager).getView();
    }
}
