/*
 * Tests the signed-in grades screen, which shows one pager page per school year with a tab for
 * each, newest first. year finds a page's fragment by the tag the pager gives it and returns its
 * list, or null before that page exists. expand taps the expand button of the row showing a group;
 * its grade rows then appear in the same list. The test checks the collapsed groups with their
 * credits, the rows of an expanded group, that opening a second group closes the first, and that
 * paging to another year moves the tab and the title.
 */
package com.melvonor.appschov2.fragments;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.MelvoNorActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 7: the grades, a tab per year, each year's groups with their grades and comments. */
@Config(qualifiers = "h1200dp")
public class GradeSemesterFragmentTest extends StubServerTest {

    /** The list of the year on that page of the grades pager. */
    private static ViewGroup year(MelvoNorActivity home, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position.
        Fragment page = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_grades + ":" + position);
        return page == null ? null : (ViewGroup) page.getView();
    }

    private static void expand(ViewGroup year, String group) {
        // The first row whose texts contain the group name is the one tapped.
        for (int i = 0; i < year.getChildCount(); i++) {
            if (texts(year.getChildAt(i)).contains(group)) {
                year.getChildAt(i).findViewById(R.id.button_expand).performClick();
                // A condition already true: it only lets the work queued by the tap run before the
                // caller reads the list.
                waitUntil(() -> true);
                return;
            }
        }
        // Fails the test if no row shows the group.
        throw new AssertionError("no group " + group);
    }

    @Test
    public void aTabPerYearListsItsGroupsWithTheirGradesAndComments() {
        signIn("jdoe", "secret1");
        MelvoNorActivity home = openSignedInSection(R.id.private_grades);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.table_layout);
        // Waits for both tabs, the second page and the first page's last group, so both years have
        // loaded.
        waitUntil(() -> tabs.getTabCount() == 2 && year(home, 1) != null && texts(year(home, 0)).contains("Semester 6"));

        assertEquals("2025-2026", tabs.getTabAt(0).getText().toString());
        assertEquals("2024-2025", tabs.getTabAt(1).getText().toString());
        // Collapsed, each group shows only its name and its credits.
        assertEquals(List.of("Semester 5", "24 ECTS", "Semester 6", "6 ECTS"), texts(year(home, 0)));
        assertEquals(List.of("Semester 3", "30 ECTS", "Semester 4", "30 ECTS"), texts(year(home, 1)));

        expand(year(home, 0), "Semester 5");
        List<String> semester5 = texts(year(home, 0));
        // Texts 0 and 1 are the group's own name and credits; each grade row after them reads
        // grade, subject, credits, then " | " and a comment only when it has one.
        assertEquals(List.of("14", "Algorithms", "24 ECTS", " | Good work"), semester5.subList(2, 6));
        assertEquals(List.of("11.50", "Databases", "24 ECTS"), semester5.subList(6, 9));
        // A grade of "X" is the row with no grade yet.
        assertEquals("no grade yet", List.of("X", "Networks", "24 ECTS"), semester5.subList(9, 12));
        assertFalse(semester5.contains("Internship"));

        expand(year(home, 0), "Semester 6");
        List<String> semester6 = texts(year(home, 0));
        // Expanding Semester 6 closes Semester 5, so its subjects are gone.
        assertFalse("one group open at a time", semester6.contains("Algorithms"));
        assertTrue(semester6.containsAll(List.of("Internship", " | Report due in June")));

        ((ViewPager) home.findViewById(R.id.pager_grades)).setCurrentItem(1);
        waitUntil(() -> true);
        // The activity title follows the page shown, and the tab selection follows the pager.
        assertEquals("2024-2025", home.getTitle().toString());
        assertEquals(1, tabs.getSelectedTabPosition());
    }
}
