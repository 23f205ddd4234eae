/*
 * Robolectric tests of the public menu's Twitter feed, built on ListScreenTest helpers. Each test
 * opens the feed from the menu, reads the shown RecyclerView's rows, and for taps checks the link
 * that was opened. Two tests swap JSON in the stub server's data and restore it in a finally
 * block, so later tests see the original feed.
 */
package com.melvonor.appschov2.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Job 10: the campus Twitter feed of the public menu (TwitterFragment, TwitterAdapter). */
public class TwitterFragmentTest extends ListScreenTest {

    @Test
    public void showsTheTweetsAndATapOpensOne() {
        ViewMenuActivity activity = openFromPublicMenu(R.id.home_twitter);
        RecyclerView list = shownList(shownIn(activity, TwitterFragment.class));
        assertEquals(Arrays.asList("Lecture by a guest researcher tomorrow at 18:00.", "Registrations for sports are open."),
                rowTexts(list, R.id.content_row_twitter));

        row(list, R.id.content_row_twitter, "Registrations for sports are open.").performClick();
        // The link is built from the app name and the tapped tweet's id.
        assertOpenedLink(activity, "https://twitter.com/" + activity.getString(R.string.app_name) + "/status/1000000002");
    }

    @Test
    public void eachTweetShowsItsOwnTextAndLinkAsTheListScrolls() {
        // Kept so the finally block can put the campus's original tweets back.
        JsonArray tweets = server.data().getAsJsonObject("twitter").getAsJsonObject("campus").getAsJsonArray("paris");
        JsonArray more = new JsonArray();
        // Twelve copies make the list long enough to scroll, so rows are recycled and rebound; the
        // first six lose their link.
        for (int i = 1; i <= 12; i++) {
            JsonObject tweet = tweets.get(0).getAsJsonObject().deepCopy();
            tweet.addProperty("content", "Tweet " + i);
            if (i <= 6) {
                tweet.remove("entity_url");
            }
            more.add(tweet);
        }
        // The last tweet gets an ISO timestamp instead of the first tweet's date form.
        more.get(more.size() - 1).getAsJsonObject().addProperty("start", "2025-03-01T10:00:00Z");
        server.data().getAsJsonObject("twitter").getAsJsonObject("campus").add("paris", more);
        try {
            ViewMenuActivity activity = openFromPublicMenu(R.id.home_twitter);
            RecyclerView list = shownList(shownIn(activity, TwitterFragment.class));
            // the campus's tweets come first, then the other campus's tweet
            scrollThrough(list, 1, row -> {
                int i = list.getChildAdapterPosition(row);
                // Positions past the replaced tweets hold the other campus's tweet, which is not
                // compared.
                if (i < more.size()) {
                    JsonObject tweet = more.get(i).getAsJsonObject();
                    assertEquals(tweet.get("content").getAsString(), ((TextView) row.findViewById(R.id.content_row_twitter)).getText().toString());
                    // A tweet without entity_url must hide its link view even when the recycled
                    // row last showed one.
                    assertEquals(tweet.has("entity_url") ? View.VISIBLE : View.GONE, row.findViewById(R.id.url_row_twitter).getVisibility());
                }
            });
        } finally {
            server.data().getAsJsonObject("twitter").getAsJsonObject("campus").add("paris", tweets);
        }
    }

    @Test
    public void anAnswerWithoutTweetsShowsAnEmptyList() {
        // remove returns the removed element, so it can be added back in the finally block.
        JsonElement school = server.data().getAsJsonObject("twitter").remove("school");
        try {
            ViewMenuActivity activity = Robolectric.buildActivity(ViewMenuActivity.class).setup().get();
            // The fragment is built directly with a "school" tab argument instead of being opened
            // through the menu.
            TwitterFragment schoolTab = new TwitterFragment();
            Bundle arguments = new Bundle();
            arguments.putString("tab", "school");
            schoolTab.setArguments(arguments);
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame, schoolTab).commit();
            RecyclerView list = shownList(() -> schoolTab);
            assertEquals(0, list.getAdapter().getItemCount());
        } finally {
            server.data().getAsJsonObject("twitter").add("school", school);
        }
    }
}
