package com.melvonor.appschov2.fragments;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.MelvoNorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;

/** Job 10: the associations section of the signed-in home (FacebookFragment, FacebookAdapter). */
public class FacebookFragmentTest extends ListScreenTest {

    private MelvoNorActivity openAssociations(String user, String password) {
        signIn(user, password);
        MelvoNorActivity home = Robolectric.buildActivity(MelvoNorActivity.class).setup().get();
        NavigationView drawer = home.findViewById(R.id.navigation_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.private_associations));
        return home;
    }

    @Test
    public void showsTheCampusAssociationsAndATapOpensAPost() {
        MelvoNorActivity home = openAssociations("jdoe", "secret1");
        RecyclerView list = shownList(shownIn(home, FacebookFragment.class));
        assertEquals(Arrays.asList("Student office", "Sports club"), rowTexts(list, R.id.title_row_facebook));

        row(list, R.id.title_row_facebook, "Sports club").performClick();
        Intent opened = startedFrom(home);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.facebook.example/sports.paris/posts/11", opened.getDataString());
    }

    @Test
    public void aCampusWithoutAssociationsShowsItsNoPostText() {
        MelvoNorActivity home = openAssociations("bmartin", "secret3");
        Supplier<Fragment> associations = shownIn(home, FacebookFragment.class);
        waitUntil(() -> associations.get() != null && associations.get().getView().findViewById(R.id.no_post).getVisibility() == View.VISIBLE);
        TextView noPost = associations.get().getView().findViewById(R.id.no_post);
        assertEquals(home.getString(R.string.no_post_asso_for_lyon), noPost.getText().toString());
    }
}
