/*
 * Tests the news section of the signed-in home. It shows the user's campus news first and then the
 * school news. When the session has expired, the request is refused once with a 401, the user is
 * signed in again and the retried request shows the news. A refresh keeps one search watcher, and
 * a refresh that meets an error ends with the no_post view and a stopped spinner. When the cached
 * user id is gone, a pause and resume still asks for the news and binds a new answer.
 */
package com.melvonor.appschov2.fragments;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.MelvoNorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 8, signed-in side: the news section of the signed-in home (NewsFragment2). */
public class NewsFragment2Test extends ListScreenTest {

    @Test
    public void showsTheCampusNewsThenTheSchoolNews() {
        signIn("jdoe", "secret1");
        MelvoNorActivity home = openSignedInSection(R.id.private_news);

        RecyclerView list = shownList(shownIn(home, NewsFragment2.class));
        // One campus item followed by two school items.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Paris: exam timetable online", "Open day on campus", "New library hours"), rowTexts(list, R.id.title_row_news));
    }

    @Test
    public void anExpiredSessionSignsInAgainAndShowsTheNews() {
        signIn("asmith", "secret2");
        // The session from signIn is now refused by the server.
        server.expireSessions();
        // the home opens on the news, as it does for a section named in "my_pref"
        config.getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit().putInt("selected", R.id.private_news).commit();
        // Read first, so the later check counts only this test's refusals.
        int refused = server.refused("/cd/mynews");
        MelvoNorActivity home = openSignedInHome();

        RecyclerView list = shownList(shownIn(home, NewsFragment2.class));
        // This account's campus news comes first.
        assertEquals("Nantes: new cafeteria", rowTexts(list, R.id.title_row_news).get(0));
        // the news met one 401, then went again with the new session
        assertEquals(refused + 1, server.refused("/cd/mynews"));
        View screen = shownIn(home, NewsFragment2.class).get().getView();
        // After the retry the list is shown, with its search field and no no_post view.
        assertEquals(View.GONE, screen.findViewById(R.id.no_post).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search).getVisibility());
    }

    @Test
    public void aRefreshKeepsOneSearchWatcherAndARefreshThatMeetsAnErrorStopsTheSpinner() {
        signIn("jdoe", "secret1");
        MelvoNorActivity home = openSignedInSection(R.id.private_news);
        shownList(shownIn(home, NewsFragment2.class));
        View screen = shownIn(home, NewsFragment2.class).get().getView();
        assertARefreshKeepsTheSearchWatchers(screen);

        // the server answers the next refresh with an error: a path it does not serve
        config.myNewsUrl = server.base() + "/cd/gone";
        SwipeRefreshLayout swipe = screen.findViewById(R.id.activity_main_swipe_refresh_layout);
        pullToRefresh(swipe);
        // Waits for the error's empty state, by which time the spinner must have stopped.
        settleUntil(() -> screen.findViewById(R.id.no_post).getVisibility() == View.VISIBLE);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void withoutACachedUserIdTheNewsAreStillAskedFor() {
        signIn("jdoe", "secret1");
        // Built directly rather than through openSignedInSection, so the controller can pause and
        // resume it later.
        ActivityController<MelvoNorActivity> home = Robolectric.buildActivity(MelvoNorActivity.class).setup();
        tapDrawerItem(home.get(), R.id.private_news);
        RecyclerView list = shownList(shownIn(home.get(), NewsFragment2.class));
        // Kept so that a newly bound adapter can be detected.
        RecyclerView.Adapter<?> before = list.getAdapter();

        // the cached user id is gone when the user comes back: the request goes out under the
        // public identity, and the copy cached a moment ago answers it
        new File(config.getCacheDir(), "user_id").delete();
        // The resume triggers a new request for the news.
        home.pause().resume();
        // A different adapter instance means a new answer was bound.
        settleUntil(() -> list.getAdapter() != before && !list.isLayoutRequested());
        assertEquals(3, list.getChildCount());
        // An answer came, so the no-internet view stays hidden.
        assertEquals(View.GONE, shownIn(home.get(), NewsFragment2.class).get().getView().findViewById(R.id.internet_news).getVisibility());
    }
}
