/*
 * Checks the Dailymotion feed on the public menu. The stub server's videos appear as rows, and a
 * tap opens the video link. Rows stay correct while scrolling a longer feed whose last entry uses
 * another date format. An empty feed on a large screen is an empty two-column grid, and a refresh
 * that fails stops the spinner. Tests that replace the server's "dailymotion" array put the
 * original back in finally.
 */
package com.melvonor.appschov2.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 10: the Dailymotion feed of the public menu (DailymotionFragment, DailymotionAdapter). */
public class DailymotionFragmentTest extends ListScreenTest {

    @Test
    public void showsTheVideosAndATapOpensOne() {
        ViewMenuActivity activity = openFromPublicMenu(R.id.home_dailymotion);
        RecyclerView list = shownList(shownIn(activity, DailymotionFragment.class));
        // The stub feed holds a single video, so one row title is expected.
        assertEquals(Collections.singletonList("Students talk about their exchange year"), rowTexts(list, R.id.title_row_dailymotion));

        list.getChildAt(0).performClick();
        assertOpenedLink(activity, "https://www.dailymotion.example/video/x1");
    }

    @Test
    public void aVideoWithAnotherDateFormatShowsItsOwnTitleAndLink() {
        JsonArray videos = server.data().getAsJsonArray("dailymotion");
        // The copy keeps the original entries first, so adapter position i matches more.get(i) in
        // the scroll check below.
        JsonArray more = videos.deepCopy();
        for (int i = 1; i <= 12; i++) {
            JsonObject video = videos.get(0).getAsJsonObject().deepCopy();
            // Without "picture", the twelve added videos are bound without a thumbnail.
            video.remove("picture");
            video.addProperty("title", "Video " + i);
            video.addProperty("url", "https://www.dailymotion.example/video/v" + i);
            more.add(video);
        }
        // Only the last video, "Video 12", gets an ISO-8601 start ending in Z; the others keep the
        // start copied from the first video.
        more.get(more.size() - 1).getAsJsonObject().addProperty("start", "2025-03-01T10:00:00Z");
        server.data().add("dailymotion", more);
        try {
            ViewMenuActivity activity = openFromPublicMenu(R.id.home_dailymotion);
            RecyclerView list = shownList(shownIn(activity, DailymotionFragment.class));
            // Each row bound while scrolling is compared with the JSON at its own adapter
            // position, so a recycled row still showing another video's title fails.
            scrollThrough(list, 1, row -> assertEquals(more.get(list.getChildAdapterPosition(row)).getAsJsonObject().get("title").getAsString(),
                    ((TextView) row.findViewById(R.id.title_row_dailymotion)).getText().toString()));

            // The row with the other date format must open its own link, v12.
            row(list, R.id.title_row_dailymotion, "Video 12").performClick();
            assertOpenedLink(activity, "https://www.dailymotion.example/video/v12");
        } finally {
            server.data().add("dailymotion", videos);
        }
    }

    @Test
    public void noVideosOnALargeScreenShowAnEmptyGrid() {
        assertEmptyTwoColumnGrid(openWithEmptyListOnALargeScreen("dailymotion",
                () -> shownList(shownIn(openFromPublicMenu(R.id.home_dailymotion), DailymotionFragment.class))));
    }

    @Test
    public void aRefreshThatMeetsAnErrorStopsTheSpinner() {
        ViewMenuActivity activity = openFromPublicMenu(R.id.home_dailymotion);
        shownList(shownIn(activity, DailymotionFragment.class));
        // the server answers the refresh with an error: a path it does not serve
        config.dailymotionUrl = server.base() + "/cd/gone";
        SwipeRefreshLayout swipe = activity.findViewById(R.id.dailymotion_swipe_refresh_layout);
        pullToRefresh(swipe);
        // The error shown is the status code followed directly by the http_error string, e.g.
        // "404" plus that text.
        settleUntil(() -> texts(activity.getWindow().getDecorView()).contains("404" + activity.getString(R.string.http_error)));
        // Even though the load failed, the spinner must have stopped.
        assertFalse(swipe.isRefreshing());
    }
}
