/*
 * Checks the all-social list of the public menu against the posts the server holds. Some tests
 * replace or extend that data and always put it back in a finally block, because the server and
 * its data outlive each test. The scrolling tests build many similar posts and check that every
 * row bound during a scroll shows values that belong to its own post.
 */
package com.melvonor.appschov2.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 10: the all-social wall of the public menu (AllSocialFragment, FeedAdapter), newest first. */
public class AllSocialFragmentTest extends ListScreenTest {

    @Test
    public void showsThePostsOfEveryNetworkAndATapOpensOneAndOfflineTheCachedOnes() {
        ViewMenuActivity activity = openFromPublicMenu(R.id.home_all_social_indicator);
        RecyclerView list = shownList(shownIn(activity, AllSocialFragment.class));
        // Five posts are served, and the rows are read by the view ids of each network's layout.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("87 likes", rowTexts(list, R.id.like_row_instagram).get(0));
        assertEquals(Arrays.asList(null, "Welcome week"), rowTexts(list, R.id.title_row_facebook).subList(0, 2));
        assertEquals("42 likes", rowTexts(list, R.id.like_row_facebook).get(1));
        assertEquals("5 shares", rowTexts(list, R.id.share_row_facebook).get(1));

        row(list, R.id.title_row_facebook, "Welcome week").performClick();
        assertOpenedLink(activity, "https://www.facebook.example/school/posts/1");

        // After going offline, a newly opened list must still hold the five posts loaded before.
        goOffline();
        assertEquals(5, shownList(shownIn(openFromPublicMenu(R.id.home_all_social_indicator), AllSocialFragment.class))
                .getAdapter().getItemCount());
    }

    @Test
    public void noPostsOnALargeScreenShowAnEmptyGrid() {
        assertEmptyTwoColumnGrid(openWithEmptyListOnALargeScreen("social",
                () -> shownList(shownIn(openFromPublicMenu(R.id.home_all_social_indicator), AllSocialFragment.class))));
    }

    @Test
    public void aPostOfAnUnknownNetworkTakesAnEmptyRow() {
        // This is the server's live data, so changes take effect on the next request, and the
        // finally block removes the added post again.
        JsonArray social = server.data().getAsJsonArray("social");
        // deepCopy keeps the original post unchanged while the copy gets a network type the list
        // does not know.
        JsonObject other = social.get(4).getAsJsonObject().deepCopy();
        other.addProperty("type", "pinterest");
        // This start puts the copy first in the newest-first list, where the asserts below expect
        // it at row 0.
        other.addProperty("start", "@-1 21:00");
        social.add(other);
        try {
            ViewMenuActivity activity = openFromPublicMenu(R.id.home_all_social_indicator);
            RecyclerView list = shownList(shownIn(activity, AllSocialFragment.class));
            assertEquals(6, list.getAdapter().getItemCount());
            // The unknown post is shown as a row of zero height, which pushes the Instagram row
            // down to index 1.
            assertEquals(0, list.getChildAt(0).getHeight());
            assertEquals("87 likes", rowTexts(list, R.id.like_row_instagram).get(1));
        } finally {
            social.remove(other);
        }
    }

    @Test
    public void scrolledRowsShowTheirOwnCountsAndLink() {
        JsonArray social = server.data().getAsJsonArray("social");
        // per day a Facebook post, a photo and a tweet numbered i; the first seven have no link
        String[][] kinds = {{"0", "title", "Post "}, {"4", "content", "Photo "}, {"1", "content", "Tweet "}};
        JsonArray posts = new JsonArray();
        // Fourteen days of three posts each give 42 posts, which is enough to make the list scroll
        // and reuse its rows.
        for (int i = 0; i < 14; i++) {
            for (String[] kind : kinds) {
                JsonObject post = social.get(Integer.parseInt(kind[0])).getAsJsonObject().deepCopy();
                post.addProperty(kind[1], kind[2] + i);
                post.addProperty("like_count", 10 + i);
                // The hour is 1 followed by the template index, so i = 0 for the photo gives "@-1
                // 14:00", while a post and a tweet of the same i get 10:00 and 11:00.
                post.addProperty("start", "@-" + (i + 1) + " 1" + kind[0] + ":00");
                // Posts 0 to 6 lose both link fields, and the checks below expect their link views
                // hidden.
                if (i < 7) {
                    post.remove("url");
                    post.remove("entity_url");
                }
                posts.add(post);
            }
        }
        server.data().add("social", posts);
        try {
            RecyclerView list = shownList(shownIn(openFromPublicMenu(R.id.home_all_social_indicator), AllSocialFragment.class));
            scrollThrough(list, 1, row -> {
                // Stays -1 when the row has no numbered text.
                int post = -1;
                for (String text : texts(row)) {
                    if (text.matches("(Post|Photo|Tweet) \\d+")) {
                        post = Integer.parseInt(text.replaceAll("\\D", ""));
                    }
                }
                for (int likes : new int[]{R.id.like_row_facebook, R.id.like_row_instagram}) {
                    if (row.findViewById(likes) != null) {
                        // Likes were set to 10 + i, so "Photo 3" must show 13 likes.
                        assertEquals((10 + post) + " likes", ((TextView) row.findViewById(likes)).getText().toString());
                    }
                }
                for (int url : new int[]{R.id.url_row_facebook, R.id.url_row_twitter}) {
                    if (row.findViewById(url) != null) {
                        // The link view must be visible exactly when the post number is 7 or
                        // higher.
                        assertEquals(post >= 7, row.findViewById(url).getVisibility() == View.VISIBLE);
                    }
                }
            });
        } finally {
            server.data().add("social", social);
        }
    }

    @Test
    public void aPostWithAnotherDateFormatShowsItsOwnTitle() {
        JsonArray social = server.data().getAsJsonArray("social");
        JsonArray posts = new JsonArray();
        for (int i = 0; i < 13; i++) {
            JsonObject post = social.get(0).getAsJsonObject().deepCopy();
            post.addProperty("title", "Post " + i);
            // Twelve posts use the relative start form, and the thirteenth uses an absolute
            // timestamp in another format.
            post.addProperty("start", i < 12 ? "@-" + (i + 1) + " 10:00" : "2025-03-01T10:00:00Z");
            posts.add(post);
        }
        server.data().add("social", posts);
        try {
            RecyclerView list = shownList(shownIn(openFromPublicMenu(R.id.home_all_social_indicator), AllSocialFragment.class));
            Set<String> titles = new HashSet<>();
            scrollThrough(list, 1, row -> titles.add(((TextView) row.findViewById(R.id.title_row_facebook)).getText().toString()));
            // The set of titles seen is the failure message, and "Post 12", the one with the other
            // date format, must be among them.
            assertTrue(titles.toString(), titles.contains("Post 12"));
        } finally {
            server.data().add("social", social);
        }
    }
}
