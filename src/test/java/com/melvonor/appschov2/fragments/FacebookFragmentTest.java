/*
 * Tests the associations section of the signed-in home. Each test signs in first, which sets the
 * campus whose posts the server returns, then opens the section through the drawer. One account's
 * campus has two posts, shown by title, and a tap starts a view of the post's link. The other
 * account's campus has none, so the screen shows its no_post view with that campus's text, and a
 * pull-to-refresh from that empty state still ends.
 */
package com.melvonor.appschov2.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.MelvoNorActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;

/** Job 10: the associations section of the signed-in home (FacebookFragment, FacebookAdapter). */
public class FacebookFragmentTest extends ListScreenTest {

    @Test
    public void showsTheCampusAssociationsAndATapOpensAPost() {
        signIn("jdoe", "secret1");
        MelvoNorActivity home = openSignedInSection(R.id.private_associations);
        RecyclerView list = shownList(shownIn(home, FacebookFragment.class));
        // Only rows laid out now are read, so both posts must fit on screen.
        assertEquals(Arrays.asList("Student office", "Sports club"), rowTexts(list, R.id.title_row_facebook));

        row(list, R.id.title_row_facebook, "Sports club").performClick();
        assertOpenedLink(home, "https://www.facebook.example/sports.paris/posts/11");
    }

    @Test
    public void aCampusWithoutAssociationsShowsItsNoPostText() {
        signIn("bmartin", "secret3");
        MelvoNorActivity home = openSignedInSection(R.id.private_associations);
        // The Supplier looks the fragment up again on each call; it yields null until the frame
        // shows a FacebookFragment.
        Supplier<Fragment> associations = shownIn(home, FacebookFragment.class);
        // The null check comes first, so getView is only called on a shown fragment.
        waitUntil(() -> associations.get() != null && associations.get().getView().findViewById(R.id.no_post).getVisibility() == View.VISIBLE);
        TextView noPost = associations.get().getView().findViewById(R.id.no_post);
        assertEquals(home.getString(R.string.no_post_asso_for_lyon), noPost.getText().toString());
    }

    @Test
    public void aRefreshOfACampusWithoutAssociationsStopsTheSpinner() {
        signIn("bmartin", "secret3");
        MelvoNorActivity home = openSignedInSection(R.id.private_associations);
        Supplier<Fragment> associations = shownIn(home, FacebookFragment.class);
        // The empty state must be reached first, so the refresh starts from the campus with no
        // posts.
        waitUntil(() -> associations.get() != null && associations.get().getView().findViewById(R.id.no_post).getVisibility() == View.VISIBLE);
        SwipeRefreshLayout swipe = associations.get().getView().findViewById(R.id.facebook_swipe_refresh_layout);
        pullToRefresh(swipe);
        // Passes only once the spinner has stopped, even with nothing to show.
        settleUntil(() -> !swipe.isRefreshing());
    }
}
