/*
 * Tests the news tab of the public pager, whose fragment is found by the tag "news". The first
 * test covers the cards: a search field that filters titles, the no_post view when nothing
 * matches, a tap that opens the news link and a share button that sends it. Offline, a first open
 * with nothing cached shows internet_news and hides the search; after one online load the cached
 * news answer offline. An empty list on a large screen gives an empty two-column grid, and a
 * refresh keeps one search watcher while a refresh that meets an error stops its spinner. The last
 * test scrolls through mixed rows to check that each row is bound with its own date, content and
 * link, and that a search for a title's last word still matches it.
 */
package com.melvonor.appschov2.fragments;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewPagerActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 8, public side: the news tab of the public pager (NewsFragment). */
public class NewsFragmentTest extends ListScreenTest {

    @Test
    public void cardsSearchShareAndOpenLink() {
        ViewPagerActivity activity = openPublicPagerTab(R.id.home_news_indicator);
        // The fragment is looked up by tag again on each poll.
        RecyclerView list = shownList(() -> activity.getSupportFragmentManager().findFragmentByTag("news"));
        assertEquals(Arrays.asList("Open day on campus", "New library hours"), rowTexts(list, R.id.title_row_news));

        View root = activity.getSupportFragmentManager().findFragmentByTag("news").getView();
        EditText search = root.findViewById(R.id.search);
        // "LIBRARY" still matches "New library hours", so the search ignores case.
        search.setText("LIBRARY");
        // The search changes the adapter, so the list must lay out again before its rows are read.
        settle(list);
        assertEquals(Collections.singletonList("New library hours"), rowTexts(list, R.id.title_row_news));
        search.setText("no such news");
        settle(list);
        assertEquals(0, list.getChildCount());
        // No match gives zero rows and shows no_post.
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_post).getVisibility());
        search.setText("");
        settle(list);
        assertEquals(2, list.getChildCount());
        // An empty query brings both rows back and hides no_post again.
        assertEquals(View.GONE, root.findViewById(R.id.no_post).getVisibility());

        row(list, R.id.title_row_news, "Open day on campus").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.school.example/news/open-day", opened.getDataString());

        row(list, R.id.title_row_news, "New library hours").findViewById(R.id.news_share).performClick();
        // Sharing starts a chooser; the ACTION_SEND intent it wraps is in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("https://www.school.example/news/library", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offlineShowsTheCachedNewsElseTheNoInternetView() {
        // Offline before this test has loaded any news.
        goOffline();
        ViewPagerActivity first = openPublicPagerTab(R.id.home_news_indicator);
        waitUntil(() -> first.getSupportFragmentManager().findFragmentByTag("news") != null);
        View root = first.getSupportFragmentManager().findFragmentByTag("news").getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.internet_news).getVisibility());
        // With no cache, the no-internet view is shown and the search is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.search).getVisibility());

        goBackOnline();
        // This online load stores the news in the cache.
        ViewPagerActivity online = openPublicPagerTab(R.id.home_news_indicator);
        shownList(() -> online.getSupportFragmentManager().findFragmentByTag("news"));

        goOffline();
        ViewPagerActivity offline = openPublicPagerTab(R.id.home_news_indicator);
        // The second offline open is answered from that cache, with the same two titles.
        RecyclerView list = shownList(() -> offline.getSupportFragmentManager().findFragmentByTag("news"));
        assertEquals(Arrays.asList("Open day on campus", "New library hours"), rowTexts(list, R.id.title_row_news));
    }

    @Test
    public void noNewsOnALargeScreenShowAnEmptyGrid() {
        // The large screen and the empty "news" array last only while the lambda runs; the data is
        // put back afterwards.
        assertEmptyTwoColumnGrid(openWithEmptyListOnALargeScreen("news", () -> {
            ViewPagerActivity activity = openPublicPagerTab(R.id.home_news_indicator);
            return shownList(() -> activity.getSupportFragmentManager().findFragmentByTag("news"));
        }));
    }

    @Test
    public void aRefreshKeepsOneSearchWatcherAndARefreshThatMeetsAnErrorStopsTheSpinner() {
        ViewPagerActivity activity = openPublicPagerTab(R.id.home_news_indicator);
        shownList(() -> activity.getSupportFragmentManager().findFragmentByTag("news"));
        View root = activity.getSupportFragmentManager().findFragmentByTag("news").getView();
        assertARefreshKeepsTheSearchWatchers(root);

        // the server answers the next refresh with an error: a path it does not serve
        config.newsUrl = server.base() + "/cd/gone";
        SwipeRefreshLayout swipe = root.findViewById(R.id.activity_main_swipe_refresh_layout);
        pullToRefresh(swipe);
        // Waits for the 404 message; the spinner must already be off by then.
        settleUntil(() -> texts(activity.getWindow().getDecorView()).contains("404" + activity.getString(R.string.http_error)));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void scrolledRowsShowTheirOwnDateContentAndLinkAndASearchKeepsATitlesLastWord() {
        // The original array is kept for the finally block.
        JsonArray news = server.data().getAsJsonArray("news");
        // A notice has no url and no date, and its content is empty.
        JsonObject notice = new JsonObject();
        notice.addProperty("type", "news");
        notice.addProperty("title", "Notice");
        notice.addProperty("content", "");
        JsonObject family = news.get(0).getAsJsonObject().deepCopy();
        family.addProperty("title", "Open day, family day");
        family.addProperty("url", "www.school.example/news/family-day");
        // seven of each, then seven notices again: rows of one kind are bound again for the other
        JsonArray blocks = new JsonArray();
        // i / 7 is 0 for i up to 6, 1 for 7 to 13 and 2 from 14, so rows 7 to 13 are family rows
        // and all the others are notices.
        for (int i = 0; i < 21; i++) {
            blocks.add(i / 7 == 1 ? family : notice);
        }
        server.data().add("news", blocks);
        try {
            ViewPagerActivity activity = openPublicPagerTab(R.id.home_news_indicator);
            RecyclerView list = shownList(() -> activity.getSupportFragmentManager().findFragmentByTag("news"));
            scrollThrough(list, 1, row -> {
                // Only the family rows have a date, so only they show the time and content views.
                boolean dated = texts(row).contains("Open day, family day");
                assertEquals(dated, row.findViewById(R.id.time_row_news).getVisibility() == View.VISIBLE);
                assertEquals(dated, row.findViewById(R.id.content_row_news).getVisibility() == View.VISIBLE);
                // Every row is tapped: a family row opens its link and a notice starts nothing.
                row.performClick();
                if (dated) {
                    assertOpenedLink(activity, "http://www.school.example/news/family-day");
                } else {
                    // Also confirms that the previous family row's start was already taken off the
                    // queue.
                    assertNull(shadowOf(activity).getNextStartedActivity());
                }
            });

            EditText search = activity.getSupportFragmentManager().findFragmentByTag("news").getView().findViewById(R.id.search);
            // "day" is the last word of the family title and appears in no notice title.
            search.setText("day");
            settle(list);
            // The first two rows after the search are family rows.
            assertEquals(Arrays.asList("Open day, family day", "Open day, family day"), rowTexts(list, R.id.title_row_news).subList(0, 2));
        } finally {
            // Puts back the original news even if a check failed.
            server.data().add("news", news);
        }
    }
}
