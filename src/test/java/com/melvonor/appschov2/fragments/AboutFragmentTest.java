/*
 * Opens both public screens at once and checks that each starts on the about screen with the same
 * three rows. Both activities are built before the single wait, so their loads run side by side.
 */
package com.melvonor.appschov2.fragments;

import android.support.v7.widget.RecyclerView;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;
import com.melvonor.appschov2.mActivity.ViewPagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 13: the public pager and the public menu open on the about rows. */
public class AboutFragmentTest extends StubServerTest {

    @Test
    public void publicScreensOpenOnAbout() {
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        ViewMenuActivity menu = Robolectric.buildActivity(ViewMenuActivity.class).setup().get();
        // Waits until the pager shows a fragment and both lists have bound exactly three rows,
        // since the rows arrive after a server answer.
        settleUntil(() -> shownScreen(pager) != null
                && ((RecyclerView) pager.findViewById(R.id.recyclerView)).getChildCount() == 3
                && ((RecyclerView) menu.findViewById(R.id.recyclerView)).getChildCount() == 3);

        assertTrue(shownScreen(pager) instanceof AboutFragment);
        assertTrue(shownScreen(menu) instanceof AboutFragment);
        // Reads the pager's list in layout order, so the expected texts are the three rows from
        // top to bottom.
        assertEquals("[Welcome to the school app., News, events, your planning and your grades, all in one place., "
                + "Visit the school: see the Contact screen for the addresses.]",
                texts(pager.findViewById(R.id.recyclerView)).toString());
    }
}
