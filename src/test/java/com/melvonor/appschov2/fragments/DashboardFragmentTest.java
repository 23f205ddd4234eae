/*
 * Checks the signed-in dashboard's two pager pages, Coming up and Summary. It covers their rows
 * and where a tap leads, the dialog that lists planning changes, the offline views, and refreshes
 * that meet errors. Tests sign in, open MelvoNorActivity, wait for the asynchronous loads, and
 * then read a page as a flat list of its texts through the helpers at the top. Server data and
 * config URLs are shared, so edited planning entries are restored in finally, and cache files are
 * back-dated to force a new request.
 */
package com.melvonor.appschov2.fragments;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.MelvoNorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the dashboard's Coming up and Summary pages. */
public class DashboardFragmentTest extends StubServerTest {

    /**
     * Flattens one dashboard page, found inside the pager by its swipe-refresh layout id, into the
     * texts it shows, so assertions can index relative to a known text.
     */
    private static List<String> page(MelvoNorActivity home, int id) {
        return texts(home.findViewById(R.id.pager_dashboard).findViewById(id));
    }

    /** The row (a card) of the list that shows this text. */
    private static View row(View list, String text) {
        // Returns the clickable card of the first child whose texts contain the given one, and
        // fails the test instead of returning null when none does.
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (texts(group.getChildAt(i)).contains(text)) {
                return group.getChildAt(i).findViewById(R.id.dashboard_coming_up_row);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * The RecyclerView inside one dashboard page, found by the page's layout id.
     */
    private static View list(MelvoNorActivity home, int pageId) {
        return home.findViewById(R.id.pager_dashboard).findViewById(pageId).findViewById(R.id.recyclerView);
    }

    @Test
    public void comingUpAndSummaryListTheirRowsAndTheirTapsOpenPlanningAndGrades() {
        signIn("jdoe", "secret1");
        MelvoNorActivity home = openSignedInHome();
        waitUntil(() -> page(home, R.id.coming_swipe_refresh_layout).contains("Networks")
                && page(home, R.id.summary_swipe_refresh_layout).contains("2024-2025 : Semester 3"));

        List<String> comingUp = page(home, R.id.coming_swipe_refresh_layout);
        // In the flattened texts the day label sits three places after the class name:
        // "Algorithms" at index k gives "Today" at k + 3.
        assertEquals("Today", comingUp.get(comingUp.indexOf("Algorithms") + 3));
        assertTrue(comingUp.containsAll(List.of("Databases", "14:00 - 16:00", "Lab 2")));
        assertEquals("Tomorrow", comingUp.get(comingUp.indexOf("Networks") + 3));
        assertFalse("the class in three days is not coming up", comingUp.contains("English"));

        List<String> summary = page(home, R.id.summary_swipe_refresh_layout);
        // The ECTS total follows its semester heading, so heading index + 1 reads e.g. "24/60
        // ECTS" for Semester 5.
        assertEquals("24/60 ECTS", summary.get(summary.indexOf("2025-2026 : Semester 5") + 1));
        assertEquals("6/60 ECTS", summary.get(summary.indexOf("2025-2026 : Semester 6") + 1));

        row(list(home, R.id.coming_swipe_refresh_layout), "Networks").performClick();
        // The condition is already true; the call is used here only to let the work queued by the
        // tap run before the shown screen is checked.
        waitUntil(() -> true);
        assertTrue(shownScreen(home) instanceof PlanningFragment);

        // A fresh home is opened, since the first tap moved away from the dashboard.
        MelvoNorActivity again = openSignedInHome();
        waitUntil(() -> page(again, R.id.summary_swipe_refresh_layout).contains("2024-2025 : Semester 3"));
        row(list(again, R.id.summary_swipe_refresh_layout), "2024-2025 : Semester 3").performClick();
        ViewPager grades = (ViewPager) again.findViewById(R.id.pager_grades);
        waitUntil(() -> grades.getAdapter() != null);
        // Semester 3 of 2024-2025 opens the grades pager on its second page, index 1, with the
        // year as the activity title.
        assertEquals(1, grades.getCurrentItem());
        assertEquals("2024-2025", again.getTitle().toString());
    }

    @Test
    public void aChangedPlanningShowsTheChangeDialog() {
        signIn("jdoe", "secret1");
        // Resetting first means getLatestDialog can only return a dialog shown by this open.
        ShadowDialog.reset();
        openSignedInHome();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue("with nothing cached every class is new", texts(dialogContent()).contains("Room: Room 101"));

        // Algorithms is the first class of group L3-INFO; changing its location makes it the only
        // changed class.
        JsonObject algorithms = server.data().getAsJsonObject("planning").getAsJsonArray("L3-INFO").get(0).getAsJsonObject();
        algorithms.addProperty("location", "Room 999");
        try {
            // the cached copy is older than the refresh interval, so the planning is asked again
            for (File f : config.getCacheDir().listFiles()) {
                // The cache files are back-dated one minute past refreshIntervalMs.
                f.setLastModified(System.currentTimeMillis() - config.refreshIntervalMs - 60000);
            }
            ShadowDialog.reset();
            openSignedInHome();
            waitUntil(() -> ShadowDialog.getLatestDialog() != null);
            List<String> change = texts(dialogContent());
            // The class name is the text just before its "New room" line.
            assertEquals("Algorithms", change.get(change.indexOf("New room: Room 999") - 1));
            // Unchanged classes such as Databases must not appear in the change dialog.
            assertFalse(change.contains("Databases"));
        } finally {
            algorithms.addProperty("location", "Room 101");
        }
    }

    private static View dialogContent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.recyclerViewDialog);
    }

    @Test
    public void offlineShowsTheCachedPlanningOrTheNoInternetViews() {
        signIn("jdoe", "secret1");
        goOffline();
        MelvoNorActivity nothingCached = openSignedInHome();
        waitUntil(() -> true);
        // Offline with no cached planning, the Coming up page shows its no-internet view.
        assertEquals(View.VISIBLE, nothingCached.findViewById(R.id.internet_coming_up).getVisibility());

        goBackOnline();
        // This online open caches the planning, so the offline open below has data to show.
        MelvoNorActivity first = openSignedInHome();
        waitUntil(() -> page(first, R.id.coming_swipe_refresh_layout).contains("Algorithms"));
        goOffline();
        MelvoNorActivity offline = openSignedInHome();
        waitUntil(() -> page(offline, R.id.coming_swipe_refresh_layout).contains("Algorithms")
                && page(offline, R.id.summary_swipe_refresh_layout).contains("24/60 ECTS"));
        assertEquals(View.GONE, offline.findViewById(R.id.internet_coming_up).getVisibility());
    }

    @Test
    public void theChangeDialogHeadsAddedAndChangedClassesOnceEachBesideAClassWithoutDescription() {
        JsonArray planning = server.data().getAsJsonObject("planning").getAsJsonArray("L3-INFO");
        JsonArray before = planning.deepCopy();
        try {
            // The edits hold the lock on server.data(), so the stub server does not read the array
            // while it is being changed.
            synchronized (server.data()) {
                // The second class loses its description, which the dialog must cope with.
                planning.get(1).getAsJsonObject().remove("description");
            }
            signIn("jdoe", "secret1");
            MelvoNorActivity first = openSignedInHome();
            waitUntil(() -> ShadowDialog.getLatestDialog() != null && page(first, R.id.coming_swipe_refresh_layout).contains("Algorithms"));
            // Lets the background tasks of the first load finish so the cache holds the first
            // planning before it is changed.
            letSerialTasksFinish();

            synchronized (server.data()) {
                planning.get(0).getAsJsonObject().addProperty("location", "Room 999");
                // The added class copies the third one with a new uid, so it counts as added
                // rather than changed, under the title "Compilers".
                JsonObject added = planning.get(2).getAsJsonObject().deepCopy();
                added.addProperty("uid", "l3-new");
                added.addProperty("summary", "Compilers");
                planning.add(added);
            }
            for (File f : config.getCacheDir().listFiles()) {
                f.setLastModified(System.currentTimeMillis() - config.refreshIntervalMs - 60000);
            }
            ShadowDialog.reset();
            openSignedInHome();
            waitUntil(() -> ShadowDialog.getLatestDialog() != null && texts(dialogContent()).contains("Compilers"));

            List<String> rows = texts(dialogContent());
            // A section heading is the app name followed by the event string, which is how the
            // added and changed sections are located.
            String addedHeading = config.getString(R.string.app_name) + config.getString(R.string.event_added);
            String changedHeading = config.getString(R.string.app_name) + config.getString(R.string.event_update);
            // The added section comes first: its heading, then "Compilers".
            assertEquals(List.of(addedHeading, "Compilers"), rows.subList(0, 2));
            int changed = rows.indexOf(changedHeading);
            assertEquals(List.of(changedHeading, "Algorithms", "New room: Room 999"), rows.subList(changed, changed + 3));
            // lastIndexOf equal to indexOf proves the changed heading appears only once.
            assertEquals(changed, rows.lastIndexOf(changedHeading));
        } finally {
            synchronized (server.data()) {
                // Reinstalls the deep copy taken before any edit, which undoes the removed
                // description, the new location and the added class together.
                server.data().getAsJsonObject("planning").add("L3-INFO", before);
            }
        }
    }

    /**
     * Pulls one page's swipe refresh and returns its layout so the caller can wait for the spinner
     * to stop.
     */
    private static SwipeRefreshLayout pulled(MelvoNorActivity home, int pageId) {
        SwipeRefreshLayout refresh = home.findViewById(R.id.pager_dashboard).findViewById(pageId);
        pullToRefresh(refresh);
        return refresh;
    }

    @Test
    public void aRefreshTheServerAnswersWithAnErrorStopsTheSpinners() {
        signIn("jdoe", "secret1");
        MelvoNorActivity home = openSignedInHome();
        waitUntil(() -> page(home, R.id.coming_swipe_refresh_layout).contains("Networks")
                && page(home, R.id.summary_swipe_refresh_layout).contains("2024-2025 : Semester 3"));

        // the planning and the grades are asked where the server has none
        config.planningUrl += "/gone";
        // Replacing "grades" with "gone" points the grades request at a path the server answers
        // with an error.
        config.gradesUrl = config.gradesUrl.replace("grades", "gone");
        SwipeRefreshLayout comingUp = pulled(home, R.id.coming_swipe_refresh_layout);
        settleUntil(() -> !comingUp.isRefreshing());
        SwipeRefreshLayout summary = pulled(home, R.id.summary_swipe_refresh_layout);
        settleUntil(() -> !summary.isRefreshing());

        // the stored user id is gone (the system cleared the cache)
        assertTrue(new File(config.getCacheDir(), "user_id").delete());
        pulled(home, R.id.summary_swipe_refresh_layout);
        settleUntil(() -> !summary.isRefreshing());
    }

    @Test
    public void withoutAStoredUserIdTheSummaryTakesTheMenuRefreshAndAPause() {
        // no one signed in: the home opens with no stored user id; offline, refresh shows the snackbar
        goOffline();
        // setup() takes the activity through create, start and resume, with no one signed in.
        ActivityController<MelvoNorActivity> controller = Robolectric.buildActivity(MelvoNorActivity.class).setup();
        waitUntil(() -> true);
        ((ViewPager) controller.get().findViewById(R.id.pager_dashboard)).setCurrentItem(1);
        shadowOf(controller.get()).clickMenuItem(R.id.action_data_refresh);
        // Pausing right after the offline refresh covers the pause path; the test passes as long
        // as nothing throws.
        controller.pause();
    }
}
