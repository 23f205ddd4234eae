package com.melvonor.appschov2.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.MelvoNorActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Job 8, signed-in side: the news section of the signed-in home (NewsFragment2). */
public class NewsFragment2Test extends ListScreenTest {

    @Test
    public void showsTheCampusNewsThenTheSchoolNews() {
        signIn("jdoe", "secret1");
        MelvoNorActivity home = openSignedInSection(R.id.private_news);

        RecyclerView list = shownList(shownIn(home, NewsFragment2.class));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Paris: exam timetable online", "Open day on campus", "New library hours"), rowTexts(list, R.id.title_row_news));
    }

    @Test
    public void anExpiredSessionSignsInAgainAndShowsTheNews() {
        signIn("asmith", "secret2");
        server.expireSessions();
        // the home opens on the news, as it does for a section named in "my_pref"
        config.getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit().putInt("selected", R.id.private_news).commit();
        int refused = server.refused("/cd/mynews");
        MelvoNorActivity home = openSignedInHome();

        RecyclerView list = shownList(shownIn(home, NewsFragment2.class));
        assertEquals("Nantes: new cafeteria", rowTexts(list, R.id.title_row_news).get(0));
        // the news met one 401, then went again with the new session
        assertEquals(refused + 1, server.refused("/cd/mynews"));
        View screen = shownIn(home, NewsFragment2.class).get().getView();
        assertEquals(View.GONE, screen.findViewById(R.id.no_post).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search).getVisibility());
    }
}
