/*
 * Checks the events tab of the public pager. A search filters the rows by place, and the reminder
 * button writes the event to the calendar, asking for the calendar permission first and inserting
 * at once once it is granted. A search typed before the events arrive still applies to them.
 * Repeated refreshes keep a single filter watcher, and a failed refresh stops the spinner. Events
 * that lack an end or a place still reach the calendar, and rebound rows show their own place.
 * Tests that replace the server's "news" array restore it in finally.
 */
package com.melvonor.appschov2.fragments;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewPagerActivity;
import com.melvonor.appschov2.mClass.EventFilterWatcher;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the events tab of the public pager (EventsFragment, EventsAdapter, EventFilterWatcher). */
public class EventsFragmentTest extends ListScreenTest {

    @Test
    public void searchThenAddTheEventToTheCalendarOnceAllowed() {
        ViewPagerActivity activity = openPublicPagerTab(R.id.home_events_indicator);
        RecyclerView list = shownList(() -> activity.getSupportFragmentManager().findFragmentByTag("events"));
        // The stub server serves two events, with "Career fair" first.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Career fair", rowTexts(list, R.id.title_row_events).get(0));

        // a search by the place
        EditText search = activity.getSupportFragmentManager().findFragmentByTag("events").getView().findViewById(R.id.search);
        // Lower-case "auditorium" matches the place "Auditorium", so the search looks at the place
        // and ignores case.
        search.setText("auditorium");
        settle(list);
        assertEquals(Collections.singletonList("Alumni evening"), rowTexts(list, R.id.title_row_events));

        // With no calendar permission yet, the first tap requests it instead of inserting.
        list.getChildAt(0).findViewById(R.id.events_reminder).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_CALENDAR));
        // Granting in the shadow and then delivering the result mimics the user allowing it. The
        // grant makes later permission checks pass, and the callback writes the pending event.
        shadowOf(config).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals("content://com.android.calendar/events", inserts.get(0).getUri().toString());
        ContentValues event = inserts.get(0).getContentValues();
        assertEquals("Alumni evening", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals("Auditorium", event.getAsString(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("Drinks served after the talks.", event.getAsString(CalendarContract.Events.DESCRIPTION));
        // The length of Alumni evening is 150 minutes, taken from its own start and end in
        // milliseconds.
        assertEquals(150 * 60000L, event.getAsLong(CalendarContract.Events.DTEND) - event.getAsLong(CalendarContract.Events.DTSTART));
        // A toast confirms the insert.
        assertEquals(activity.getString(R.string.events_added), ShadowToast.getTextOfLatestToast());

        // once allowed, a tap adds at once
        search.setText("");
        settle(list);
        row(list, R.id.title_row_events, "Career fair").findViewById(R.id.events_reminder).performClick();
        // The last request is still the same object, so this tap made no new permission request.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // The second insert is appended after the first, at index 1.
        assertEquals(2, inserts.size());
        assertEquals("Career fair", inserts.get(1).getContentValues().getAsString(CalendarContract.Events.TITLE));
    }

    @Test
    public void aSearchTypedWhileTheEventsLoadFiltersThemAndTheChosenOneGoesToTheCalendar() {
        ViewPagerActivity activity;
        Supplier<Fragment> events;
        // the server answers once the search is typed
        synchronized (server.data()) {
            activity = openPublicPagerTab(R.id.home_events_indicator);
            events = shownIn(activity, EventsFragment.class);
            // This wait needs only the fragment's view, not the server, so it can finish while the
            // lock is held.
            waitUntil(() -> events.get() != null && events.get().getView() != null);
            ((EditText) events.get().getView().findViewById(R.id.search)).setText("auditorium");
        }
        RecyclerView list = shownList(events);
        assertEquals(Collections.singletonList("Alumni evening"), rowTexts(list, R.id.title_row_events));

        list.getChildAt(0).findViewById(R.id.events_reminder).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(config).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals("Alumni evening", inserts.get(0).getContentValues().getAsString(CalendarContract.Events.TITLE));
    }

    @Test
    public void eachPullToRefreshKeepsOneLiveSearchAndAnErrorStopsTheSpinner() {
        ViewPagerActivity activity = openPublicPagerTab(R.id.home_events_indicator);
        Supplier<Fragment> events = shownIn(activity, EventsFragment.class);
        shownList(events);
        SwipeRefreshLayout refresh = events.get().getView().findViewById(R.id.event_swipe_refresh_layout);
        pullToRefresh(refresh);
        settleUntil(() -> !refresh.isRefreshing());
        EditText search = events.get().getView().findViewById(R.id.search);
        // After a refresh exactly one EventFilterWatcher is attached to the search field, so
        // refreshing does not stack another filter each time.
        assertEquals(1, shadowOf(search).getWatchers().stream().filter(w -> w instanceof EventFilterWatcher).count());

        // the events are asked where the server has none
        config.newsUrl += "/gone";
        pullToRefresh(refresh);
        settleUntil(() -> !refresh.isRefreshing());
    }

    @Test
    public void anEventWithoutEndOrPlaceGoesToTheCalendarAndScrolledRowsShowTheirPlace() {
        JsonArray news = server.data().getAsJsonArray("news");
        // A copy of the third news item is renamed "Workshop" and loses its end and its location.
        JsonObject workshop = news.get(2).getAsJsonObject().deepCopy();
        workshop.addProperty("title", "Workshop");
        workshop.remove("end");
        workshop.remove("location");
        JsonArray events = new JsonArray();
        events.add(workshop);
        // Six more rows alternate news[2] and news[3], giving enough rows to scroll.
        for (int i = 0; i < 6; i++) {
            events.add(news.get(2 + i % 2));
        }
        server.data().add("news", events);
        try {
            // The permissions are granted up front, so the reminder tap inserts at once.
            shadowOf(config).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
            ViewPagerActivity activity = openPublicPagerTab(R.id.home_events_indicator);
            RecyclerView list = shownList(() -> activity.getSupportFragmentManager().findFragmentByTag("events"));

            row(list, R.id.title_row_events, "Workshop").findViewById(R.id.events_reminder).performClick();
            ContentValues event = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
            assertEquals("Workshop", event.getAsString(CalendarContract.Events.TITLE));
            // With no end, DTEND equals DTSTART, an event of zero length.
            assertEquals(event.getAsLong(CalendarContract.Events.DTSTART), event.getAsLong(CalendarContract.Events.DTEND));

            // rows bound again while scrolling show the place of their event
            scrollThrough(list, 1, row -> assertEquals(!texts(row).contains("Workshop"),
                    row.findViewById(R.id.location_row_events).getVisibility() == View.VISIBLE));
        } finally {
            // Reinstalls the original news array for the other tests.
            server.data().add("news", news);
        }
    }
}
