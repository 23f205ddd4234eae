/*
 * Drives the categories screen through Robolectric against the stub server from the base class. It
 * covers three paths: the home grid in French, the list going from offline to refreshed to a stale
 * cache, and rows rebound while scrolling. Each test changes shared state, such as the default
 * locale, the config, the server's JSON data or the cache file times, and restores it in a finally
 * block so later tests see the data they expect.
 */
package com.melvonor.appschov2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.SchoolCategoriesActivity;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: categories as a home grid or a list; a tap shows one category in the device language. */
public class CategoriesFragmentTest extends StubServerTest {

    @Test
    public void homeGridTapShowsTheCategoryInTheDeviceLanguage() {
        // The default locale is process-wide, so it is kept here and restored in the finally
        // block; otherwise later tests would render in French.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            // Set before buildActivity so the menu activity starts with the categories shown as
            // its home grid.
            config.categoriesAsHome = true;
            ViewMenuActivity menu = Robolectric.buildActivity(ViewMenuActivity.class).setup().get();
            RecyclerView grid = (RecyclerView) menu.findViewById(R.id.recyclerView);
            // The grid fills asynchronously. Waiting for three children and a French title makes
            // sure the localised texts are bound before the exact assertion below.
            settleUntil(() -> grid.getChildCount() == 3 && texts(grid).contains("Formations"));
            // Three cards yield five strings, so one card shows a second line of text besides its
            // title.
            assertEquals("[Admissions, Candidater, calendrier et frais., Formations, International]", texts(grid).toString());

            // The Formations card is found by its text rather than by a fixed index, since it sits
            // at child 1 or child 2. For example, if child 1 shows "Formations", the tap goes to
            // index 1.
            int programs = texts(grid.getChildAt(1)).contains("Formations") ? 1 : 2;
            grid.getChildAt(programs).findViewById(R.id.row_school_categories).performClick();
            // The click only records the next started activity in the shadow; building
            // SchoolCategoriesActivity from that intent is what shows the category.
            Intent intent = shadowOf(menu).getNextStartedActivity();
            Activity category = Robolectric.buildActivity(SchoolCategoriesActivity.class, intent).setup().get();

            // Both the title and the content are in French, so the tapped category is displayed in
            // the device language set above.
            assertEquals("Formations", ((TextView) category.findViewById(R.id.title_row_categories)).getText().toString());
            assertEquals("Programmes bachelor et master.",
                    ((TextView) category.findViewById(R.id.content_row_categories)).getText().toString());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void listOfflineShowsNoInternetUntilRefreshedThenTheCachedCopyOfAnyAge() {
        // Going offline before the first open means nothing is cached. The wait also covers the
        // no-internet view not being inflated yet, hence the null check.
        goOffline();
        ViewMenuActivity menu = openFromPublicMenu(R.id.home_categories);
        settleUntil(() -> menu.findViewById(R.id.internet_categories) != null
                && menu.findViewById(R.id.internet_categories).getVisibility() == View.VISIBLE);

        goBackOnline();
        // The refresh is triggered from the menu item once back online. With the default locale
        // the rows carry the English titles.
        shadowOf(menu).clickMenuItem(R.id.action_data_refresh);
        RecyclerView list = (RecyclerView) menu.findViewById(R.id.recyclerView);
        settleUntil(() -> list.getChildCount() == 2 && texts(list).contains("Programs"));
        assertEquals("[Programs, International]", texts(list).toString());
        assertEquals(View.GONE, menu.findViewById(R.id.internet_categories).getVisibility());

        // offline, a copy older than the refresh interval is still shown, and the server is not asked
        JsonObject programs = server.data().getAsJsonArray("categories").get(1).getAsJsonObject()
                .getAsJsonArray("translations").get(0).getAsJsonObject();
        // Renaming on the server lets the last assertion tell the cache from the server:
        // "Programs" can then only come from the cached copy.
        programs.addProperty("title", "Renamed");
        try {
            for (File f : config.getCacheDir().listFiles()) {
                // Each cache file is back-dated one minute past refreshIntervalMs, so it is older
                // than the refresh interval and would be asked for again if the device were
                // online.
                f.setLastModified(System.currentTimeMillis() - config.refreshIntervalMs - 60000);
            }
            goOffline();
            RecyclerView stale = (RecyclerView) openFromPublicMenu(R.id.home_categories).findViewById(R.id.recyclerView);
            settleUntil(() -> texts(stale).contains("International"));
            // Still "Programs", not "Renamed": offline, the stale copy is shown instead of
            // nothing.
            assertEquals("[Programs, International]", texts(stale).toString());
        } finally {
            // Puts the shared title back; addProperty overwrites the existing value.
            programs.addProperty("title", "Programs");
        }
    }

    @Test
    public void scrolledRowsKeepTheLookAndTapOfTheirOwnCategory() {
        // The original array is kept so the finally block can reinstall it.
        JsonArray categories = server.data().getAsJsonArray("categories");
        // the list drops the first category; then seven protected ones, seven without a picture and
        // seven with the default picture
        JsonArray many = new JsonArray();
        // Builds 22 entries: indexes 0-7 copy category 0, 8-14 copy category 2, and 15-21 copy
        // category 1.
        for (int i = 0; i < 22; i++) {
            many.add(categories.get(i < 8 ? 0 : i < 15 ? 2 : 1));
        }
        server.data().add("categories", many);
        try {
            ViewMenuActivity menu = openFromPublicMenu(R.id.home_categories);
            RecyclerView list = (RecyclerView) menu.findViewById(R.id.recyclerView);
            settleUntil(() -> texts(list).contains("Admissions"));
            // Scrolling down and then up makes recycled views be rebound in both directions, where
            // state left over from another row would show.
            for (int direction : new int[]{1, -1}) {
                scrollThrough(list, direction, row -> {
                    String title = ((TextView) row.findViewById(R.id.title_row_categories)).getText().toString();
                    // Only Admissions rows show their content view. A recycled row that kept it
                    // visible fails here.
                    assertEquals(title.equals("Admissions"), row.findViewById(R.id.content_row_categories).getVisibility() == View.VISIBLE);
                    if (title.equals("Admissions")) {
                        row.findViewById(R.id.row_school_categories).performClick();
                        // A tap on an Admissions row must start no activity.
                        assertNull(shadowOf(menu).getNextStartedActivity());
                    } else {
                        // Programs rows carry the default picture and must show the image view,
                        // while the rows without a picture must hide it, whichever row the view
                        // was recycled from.
                        assertEquals(title.equals("Programs"), row.findViewById(R.id.img_row_categories).getVisibility() == View.VISIBLE);
                    }
                });
            }
        } finally {
            // Reinstalls the original categories array for the other tests.
            server.data().add("categories", categories);
        }
    }
}
