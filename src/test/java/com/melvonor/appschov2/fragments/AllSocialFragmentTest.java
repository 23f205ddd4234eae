package com.melvonor.appschov2.fragments;

import android.support.v7.widget.RecyclerView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Job 10: the all-social wall of the public menu (AllSocialFragment, FeedAdapter), newest first. */
public class AllSocialFragmentTest extends ListScreenTest {

    @Test
    public void showsThePostsOfEveryNetworkAndATapOpensOneAndOfflineTheCachedOnes() {
        ViewMenuActivity activity = openFromPublicMenu(R.id.home_all_social_indicator);
        RecyclerView list = shownList(shownIn(activity, AllSocialFragment.class));
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("87 likes", rowTexts(list, R.id.like_row_instagram).get(0));
        assertEquals(Arrays.asList(null, "Welcome week"), rowTexts(list, R.id.title_row_facebook).subList(0, 2));
        assertEquals("42 likes", rowTexts(list, R.id.like_row_facebook).get(1));
        assertEquals("5 shares", rowTexts(list, R.id.share_row_facebook).get(1));

        row(list, R.id.title_row_facebook, "Welcome week").performClick();
        assertOpenedLink(activity, "https://www.facebook.example/school/posts/1");

        goOffline();
        assertEquals(5, shownList(shownIn(openFromPublicMenu(R.id.home_all_social_indicator), AllSocialFragment.class))
                .getAdapter().getItemCount());
    }

    @Test
    public void noPostsOnALargeScreenShowAnEmptyGrid() {
        assertEmptyTwoColumnGrid(openWithEmptyListOnALargeScreen("social",
                () -> shownList(shownIn(openFromPublicMenu(R.id.home_all_social_indicator), AllSocialFragment.class))));
    }
}
