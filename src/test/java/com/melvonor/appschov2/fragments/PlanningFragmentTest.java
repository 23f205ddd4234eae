/*
 * Robolectric tests of the signed-in planning section. Each test signs in, opens the section and
 * waits for MyDayView, then inspects MyCalendarView's month pages and the day view's event blocks.
 * Dates are built relative to today, so the stub server's events are expected today, tomorrow and
 * three days on, with two events today. Day cells are found by walking the view tree for DayCell
 * tags whose date matches the yyyyMMdd pattern. Event blocks are TextViews in the last child of
 * the day view's first child.
 */
package com.melvonor.appschov2.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.MelvoNorActivity;
import com.melvonor.appschov2.mCustomView.MyCalendarView;
import com.melvonor.appschov2.mCustomView.MyDayView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 6: the planning's month, the chosen day laid out by time, and an event's details. */
public class PlanningFragmentTest extends StubServerTest {

    private MelvoNorActivity planning() {
        MelvoNorActivity home = openSignedInSection(R.id.private_planning);
        // The day view appears only after the section has loaded, so its presence marks the screen
        // as ready.
        waitUntil(() -> home.findViewById(R.id.dayview) != null);
        return home;
    }

    private static String day(int fromToday) {
        // Adding to DAY_OF_YEAR rolls into the next month or year, so day(1) on 31 March gives 1
        // April's "yyyyMMdd". Locale.US keeps the digits ASCII, even under the "ar" qualifier.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, fromToday);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime());
    }

    /** The shown day cells of that date (a date at a month's edge shows on two pages). */
    private static List<View> cells(View view, String date) {
        List<View> found = new ArrayList<>();
        // A tagged view counts as a cell and is not searched further; only untagged groups are
        // searched recursively. The result is empty when no page shows the date.
        if (view.getTag() instanceof MyCalendarView.DayCell) {
            MyCalendarView.DayCell cell = (MyCalendarView.DayCell) view.getTag();
            if (new SimpleDateFormat("yyyyMMdd", Locale.US).format(cell.getCalendar().getTime()).equals(date)) {
                found.add(view);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(cells(((ViewGroup) view).getChildAt(i), date));
            }
        }
        return found;
    }

    private static boolean marked(MyCalendarView calendar, int fromToday) {
        List<View> shown = cells(calendar, day(fromToday));
        // Fails if no laid-out page shows the date; otherwise the first copy's event flag is used.
        assertFalse(shown.isEmpty());
        return ((MyCalendarView.DayCell) shown.get(0).getTag()).isEvent();
    }

    private static ViewGroup blocks(MyDayView dayView) {
        // The block container is the last child of the day view's first child; the helper depends
        // on that layout.
        return (ViewGroup) ((ViewGroup) dayView.getChildAt(0)).getChildAt(((ViewGroup) dayView.getChildAt(0)).getChildCount() - 1);
    }

    private static View block(MyDayView dayView, String title) {
        ViewGroup blocks = blocks(dayView);
        for (int i = 0; i < blocks.getChildCount(); i++) {
            // A block's text starts with the title and a newline (e.g. "Algorithms\n09:00 -
            // 11:00\nRoom 101"), so "Algorithms" cannot match a longer title.
            if (((TextView) blocks.getChildAt(i)).getText().toString().startsWith(title + "\n")) {
                return blocks.getChildAt(i);
            }
        }
        throw new AssertionError("no block for " + title);
    }

    @Test
    public void monthMarksTheEventDaysAndTheChosenDayShowsItsEventsByTimeWithTheirDetails() {
        signIn("jdoe", "secret1");
        MelvoNorActivity home = planning();
        MyCalendarView calendar = (MyCalendarView) home.findViewById(R.id.calendarview);
        MyDayView dayView = (MyDayView) home.findViewById(R.id.dayview);
        waitUntil(() -> dayView.getVisibility() == View.VISIBLE && blocks(dayView).getChildCount() == 2);

        // Page 1 is the current month, so page 0 holds the one before.
        assertEquals("the current month", 1, calendar.getCurrentItem());
        assertTrue(marked(calendar, 0));
        assertTrue(marked(calendar, 1));
        assertFalse(marked(calendar, 2));
        assertTrue(marked(calendar, 3));

        View algorithms = block(dayView, "Algorithms");
        View databases = block(dayView, "Databases");
        assertEquals("Algorithms\n09:00 - 11:00\nRoom 101", ((TextView) algorithms).getText().toString());
        // Databases starts at 14:00 and Algorithms at 09:00, so the top difference over five gives
        // the height of one hour. With a top of 900 and 1400, one hour is 100, Algorithms must
        // start 900 below midnight, and it must be 200 tall.
        int hour = (databases.getTop() - algorithms.getTop()) / 5;
        assertTrue("09:00 is five hours above 14:00", hour > 0);
        assertEquals("placed by its start", 9 * hour, algorithms.getTop(), 2);
        assertEquals("sized by its two hours", 2 * hour, algorithms.getHeight(), 2);

        // Every copy of tomorrow's cell is clicked because a date at a month's edge shows on two
        // pages; tomorrow holds only the Networks event.
        for (View cell : cells(calendar, day(1))) {
            cell.performClick();
        }
        waitUntil(() -> true);
        assertEquals(1, blocks(dayView).getChildCount());

        // Cleared so that the latest dialog can only be the one opened by the block.
        ShadowDialog.reset();
        block(dayView, "Networks").performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        List<String> details = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(details.toString(), details.containsAll(List.of("Networks", "Lecture: routing")));
    }

    @Test
    public void offlineShowsTheCachedPlanning() {
        signIn("jdoe", "secret1");
        MelvoNorActivity online = planning();
        // The online visit fills the cache that the offline visit reads.
        waitUntil(() -> ((MyDayView) online.findViewById(R.id.dayview)).getVisibility() == View.VISIBLE);

        goOffline();
        MelvoNorActivity offline = planning();
        MyDayView dayView = (MyDayView) offline.findViewById(R.id.dayview);
        waitUntil(() -> dayView.getVisibility() == View.VISIBLE && blocks(dayView).getChildCount() == 2);
        // With a cached planning, the no-internet view stays hidden.
        assertEquals(View.GONE, offline.findViewById(R.id.internet_planning).getVisibility());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "fr-rFR")
    public void eachDayShowsItsOwnEventsAndEachMonthSixWeeksInALocaleOfFourDayFirstWeeks() {
        signIn("jdoe", "secret1");
        MelvoNorActivity home = planning();
        MyCalendarView calendar = (MyCalendarView) home.findViewById(R.id.calendarview);
        MyDayView dayView = (MyDayView) home.findViewById(R.id.dayview);
        waitUntil(() -> dayView.getVisibility() == View.VISIBLE);

        for (View cell : cells(calendar, day(0))) {
            cell.performClick();
        }
        // the same day of the next month
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        for (View cell : cells(calendar, new SimpleDateFormat("yyyyMMdd", Locale.US).format(nextMonth.getTime()))) {
            cell.performClick();
        }
        waitUntil(() -> true);
        // The same day next month has no events, so after the last click no blocks are left.
        assertEquals(0, blocks(dayView).getChildCount());

        int checked = 0;
        for (int page = 0; page < 12; page++) {
            calendar.setCurrentItem(page, false);
            for (int i = 0; i < calendar.getChildCount(); i++) {
                GridView grid = calendar.getChildAt(i).findViewById(R.id.calendar);
                // Item 14 is in the grid's third row, which always belongs to the page's own
                // month, so setting its date to 1 gives that month's first day.
                Calendar first = (Calendar) ((MyCalendarView.DayCell) grid.getAdapter().getItem(14)).getCalendar().clone();
                first.set(Calendar.DATE, 1);
                // the first week of a month starting on Friday, Saturday or Sunday has under four days
                if (first.get(Calendar.DAY_OF_WEEK) >= Calendar.FRIDAY || first.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    assertEquals(first.getTime().toString(), 42, grid.getAdapter().getCount());
                    checked++;
                }
            }
        }
        // Ensures at least one such month was among the pages checked.
        assertTrue(checked > 0);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "ar")
    public void inALocaleWithItsOwnDigitsTheDayStillShowsItsEvents() {
        signIn("jdoe", "secret1");
        MyDayView dayView = (MyDayView) planning().findViewById(R.id.dayview);
        // The wait is the check: it fails unless both of today's blocks are placed even though the
        // locale has its own digits.
        waitUntil(() -> dayView.getVisibility() == View.VISIBLE && blocks(dayView).getChildCount() == 2);
    }
}
