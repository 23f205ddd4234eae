/*
 * Tests the public menu's feed screen, opened through openFromPublicMenu, against the data the
 * test server serves. The first test checks the two campus posts' titles and like counts and that
 * a tap starts a view of the post's link. The second lengthens the campus array and scrolls
 * through it, checking that every row shows its own post's title and link view. The third points
 * the feed at a path the server does not serve and checks that a pull-to-refresh still ends. Any
 * array replaced in the shared server data is put back in a finally block, so later tests see the
 * original feed.
 */
package com.melvonor.appschov2.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Job 10: the campus Facebook feed of the public menu (FacebookFragment2, FacebookAdapter). */
public class FacebookFragment2Test extends ListScreenTest {

    @Test
    public void showsThePostsAndATapOpensOne() {
        ViewMenuActivity activity = openFromPublicMenu(R.id.home_facebook);
        RecyclerView list = shownList(shownIn(activity, FacebookFragment2.class));
        // rowTexts reads only the rows laid out now, in on-screen order, so this list also checks
        // the posts' order.
        assertEquals(Arrays.asList("Welcome week", "Hackathon"), rowTexts(list, R.id.title_row_facebook));
        assertEquals(Arrays.asList("42 likes", "17 likes"), rowTexts(list, R.id.like_row_facebook));

        // row throws an AssertionError listing the shown titles if no row shows this one.
        row(list, R.id.title_row_facebook, "Hackathon").performClick();
        assertOpenedLink(activity, "https://www.facebook.example/school.nantes/posts/2");
    }

    @Test
    public void eachPostShowsItsOwnTitleAndLinkAsTheListScrolls() {
        // The original array is kept so the finally block can put it back.
        JsonArray posts = server.data().getAsJsonObject("facebook").getAsJsonObject("campus").getAsJsonArray("paris");
        // A deep copy, so adding posts to more leaves posts unchanged for the restore.
        JsonArray more = posts.deepCopy();
        for (int i = 1; i <= 12; i++) {
            // Each added post is a fresh copy of the first post, so one post's edits never reach
            // another post or posts.get(0).
            JsonObject post = posts.get(0).getAsJsonObject().deepCopy();
            post.remove("picture");
            post.addProperty("title", "Post " + i);
            // Posts 7 to 12 are given an external_link and posts 1 to 6 keep whatever the first
            // post had, so rows bound again while scrolling must change their link view's
            // visibility.
            if (i > 6) {
                post.addProperty("external_link", "https://www.school.example/post" + i);
            }
            more.add(post);
        }
        more.get(more.size() - 1).getAsJsonObject().addProperty("start", "2025-03-01T10:00:00Z");
        // The longer array is put in before the screen opens, so the fragment's first request
        // already gets it.
        server.data().getAsJsonObject("facebook").getAsJsonObject("campus").add("paris", more);
        try {
            ViewMenuActivity activity = openFromPublicMenu(R.id.home_facebook);
            RecyclerView list = shownList(shownIn(activity, FacebookFragment2.class));
            // the campus's posts come first, then the other campus's post
            scrollThrough(list, 1, row -> {
                // The adapter position maps a row back to its JSON post; positions at or beyond
                // more.size() are not checked.
                int i = list.getChildAdapterPosition(row);
                if (i < more.size()) {
                    JsonObject post = more.get(i).getAsJsonObject();
                    assertEquals(post.get("title").getAsString(), ((TextView) row.findViewById(R.id.title_row_facebook)).getText().toString());
                    // A row recycled from another post must not keep that post's link view: it is
                    // VISIBLE exactly when this post has external_link.
                    assertEquals(post.has("external_link") ? View.VISIBLE : View.GONE, row.findViewById(R.id.url_row_facebook).getVisibility());
                }
            });
        } finally {
            server.data().getAsJsonObject("facebook").getAsJsonObject("campus").add("paris", posts);
        }
    }

    @Test
    public void aRefreshThatMeetsAnErrorStopsTheSpinner() {
        // the server answers the feed with an error: a path it does not serve
        config.facebookUrl = server.base() + "/cd/gone";
        ViewMenuActivity activity = openFromPublicMenu(R.id.home_facebook);
        // The first load must already have failed, with the 404 text, before the refresh is tried.
        waitUntil(() -> texts(activity.getWindow().getDecorView()).contains("404" + activity.getString(R.string.http_error)));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.facebook_swipe_refresh_layout);
        pullToRefresh(swipe);
        // Passes once the refresh has ended, even though its request failed.
        settleUntil(() -> !swipe.isRefreshing());
    }
}
