/*
 * Exercises the signed-in home after signIn: the navigation header, drawer switching between
 * section fragments and the grades pager, and sections chosen by a notification extra at start or
 * through a new intent. It also checks recovery when the server answers 401. The header,
 * shownScreen and tapDrawerItem helpers read and drive the same activity. The server.refused
 * counters show how many requests on each path were turned down. The frame holding section
 * fragments and the pager_grades view swap visibility, so most checks test both.
 */
package com.melvonor.appschov2.mActivity;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.fragments.DashboardFragment;
import com.melvonor.appschov2.fragments.FacebookFragment;
import com.melvonor.appschov2.fragments.NewsFragment2;
import com.melvonor.appschov2.fragments.PlanningFragment;
import com.melvonor.appschov2.fragments.SummaryFragment;
import com.melvonor.appschov2.igefi.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: the signed-in home, its drawer sections, its header and the re-login on a 401. */
public class MelvoNorActivityTest extends StubServerTest {

    /**
     * Reads a TextView inside the first header view of the navigation drawer; the cast fails if no
     * view has that id.
     */
    private static String header(MelvoNorActivity home, int id) {
        View header = ((NavigationView) home.findViewById(R.id.navigation_view)).getHeaderView(0);
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    @Test
    public void headerShowsTheProfileAndTheEctsSumsAndTheDrawerOpensEachSection() {
        signIn("jdoe", "secret1");
        MelvoNorActivity home = openSignedInHome();
        // The ECTS totals only arrive with the grades, so the test waits for the current-semester
        // line before reading any header text.
        waitUntil(() -> header(home, R.id.current_semester).startsWith("This year"));

        assertEquals("Jane Doe", header(home, R.id.user_name));
        assertEquals("Computer Science", header(home, R.id.program));
        // 2025-2026: 24 + 6 ECTS; 2024-2025: 30 + 30 ECTS
        assertEquals("This year : 30 ECTS", header(home, R.id.current_semester));
        assertEquals("2024-2025 : 60 ECTS", header(home, R.id.last_semester));
        // With no selection stored, the dashboard is the section shown first.
        assertTrue(shownScreen(home) instanceof DashboardFragment);

        tapDrawerItem(home, R.id.private_planning);
        assertTrue(shownScreen(home) instanceof PlanningFragment);
        tapDrawerItem(home, R.id.private_news);
        assertTrue(shownScreen(home) instanceof NewsFragment2);
        tapDrawerItem(home, R.id.private_associations);
        assertTrue(shownScreen(home) instanceof FacebookFragment);

        tapDrawerItem(home, R.id.private_grades);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.table_layout);
        // the dashboard's two untitled tabs stand in the same TabLayout until the grades arrive
        waitUntil(() -> ((ViewPager) home.findViewById(R.id.pager_grades)).getAdapter() != null && tabs.getTabCount() == 2);
        // Grades replace the frame with the pager instead of loading a fragment into it, so the
        // frame is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.frame).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.pager_grades).getVisibility());
        // The first tab is the most recent year.
        assertEquals("2025-2026", tabs.getTabAt(0).getText().toString());

        tapDrawerItem(home, R.id.private_dashboard);
        assertTrue(shownScreen(home) instanceof DashboardFragment);
        // Returning to a frame section hides the grades pager again.
        assertEquals(View.GONE, home.findViewById(R.id.pager_grades).getVisibility());
    }

    @Test
    public void opensTheSectionThatANotificationNames() {
        signIn("jdoe", "secret1");
        Intent grades = new Intent(config, MelvoNorActivity.class).putExtra("notification", "[{\"type\":\"3\"}]");
        // setup() runs the whole start-up with the notification intent, so the section is chosen
        // during the first launch.
        ActivityController<MelvoNorActivity> controller = Robolectric.buildActivity(MelvoNorActivity.class, grades).setup();
        MelvoNorActivity home = controller.get();
        waitUntil(() -> ((ViewPager) home.findViewById(R.id.pager_grades)).getAdapter() != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.pager_grades).getVisibility());
        // Type "3" opens grades, which leave no fragment in the frame, so shownScreen returns
        // null.
        assertEquals(null, shownScreen(home));

        // single top: a planning change opened while the home is shown
        controller.newIntent(new Intent(config, MelvoNorActivity.class).putExtra("notification", "[{\"type\":\"1\"}]"));
        waitUntil(() -> true);
        assertTrue(shownScreen(home) instanceof PlanningFragment);
        assertEquals(View.GONE, home.findViewById(R.id.pager_grades).getVisibility());
    }

    @Test
    public void anExpiredSessionSignsInAgainAndTheSectionsStillLoad() {
        signIn("jdoe", "secret1");
        // From here every request made with the old session is refused. refused(path) gives the
        // running count of refusals, so the asserts below compare differences from it.
        server.expireSessions();
        int planning = server.refused("/cd/planning");
        int grades = server.refused("/cd/grades");
        // the server has moved jdoe to another class since: the retries still ask for the class cached at sign-in
        JsonObject jdoe = server.data().getAsJsonArray("users").get(0).getAsJsonObject();
        // The change is undone in the finally block, so the modified class does not outlast this
        // test.
        jdoe.addProperty("class_id", "M1-MKT");
        MelvoNorActivity home = openSignedInHome();

        try {
            // All three parts must reload after the re-login: the header totals, the dashboard
            // pager with a class of the cached class, and the summary with 24/60 ECTS.
            waitUntil(() -> header(home, R.id.current_semester).equals("This year : 30 ECTS")
                    && texts(home.findViewById(R.id.pager_dashboard)).contains("Algorithms")
                    && texts(home.findViewById(R.id.summary_swipe_refresh_layout)).contains("24/60 ECTS"));
        } finally {
            jdoe.addProperty("class_id", "L3-INFO");
        }
        // each request met one 401 (the header's grades, the summary's, the coming-up planning),
        // then went again with the new session
        assertEquals(planning + 1, server.refused("/cd/planning"));
        assertEquals(grades + 2, server.refused("/cd/grades"));

        // expired again: the summary's refresh alone meets the 401 and signs in again with a new user info task
        server.expireSessions();
        // Backdates every cache file by refreshIntervalMs plus one minute, so the refresh cannot
        // be served from cache and has to reach the server.
        for (File f : config.getCacheDir().listFiles()) {
            f.setLastModified(System.currentTimeMillis() - config.refreshIntervalMs - 60000);
        }
        RecyclerView summary = home.findViewById(R.id.summary_swipe_refresh_layout).findViewById(R.id.recyclerView);
        // Keeps the list's current adapter; a different adapter afterwards shows that the
        // refreshed data has been bound.
        RecyclerView.Adapter<?> before = summary.getAdapter();
        grades = server.refused("/cd/grades");
        // SummaryFragment is a child of the shown section fragment, so it is found through the
        // child fragment manager; get() throws if it is absent.
        shownScreen(home).getChildFragmentManager().getFragments().stream().filter(f -> f instanceof SummaryFragment)
                .findFirst().get().onOptionsItemSelected(new RoboMenuItem(R.id.action_data_refresh));
        waitUntil(() -> summary.getAdapter() != before);
        assertEquals(grades + 1, server.refused("/cd/grades"));
    }

    @Test
    public void aSectionThatMetA401AsksAgainOnceWithTheNewSession() {
        signIn("jdoe", "secret1");
        // sections, paths and shown are parallel arrays read with the same index, so they must be
        // changed together.
        int[] sections = {R.id.private_planning, R.id.private_associations};
        String[] paths = {"/cd/planning", "/cd/associations"};
        String[] shown = {"Algorithms\n09:00 - 11:00\nRoom 101", "Student office"};
        for (int i = 0; i < sections.length; i++) {
            server.expireSessions();
            int refused = server.refused(paths[i]);
            // Preselects the section in my_pref before the home is opened; commit() writes it
            // synchronously.
            config.getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit().putInt("selected", sections[i]).commit();
            MelvoNorActivity home = openSignedInHome();
            String text = shown[i];
            settleUntil(() -> texts(home.findViewById(R.id.frame)).contains(text));
            // The path is the failure message. Exactly one more refusal shows that the section
            // retried once after the 401 and did not keep retrying.
            assertEquals(paths[i], refused + 1, server.refused(paths[i]));
        }
    }
}
