/*
 * Checks both ways out of the three-page onboarding tour: skip on the first page, and next twice
 * followed by finish on the last page. Either way the next started activity must be
 * MelvoNorActivity and the tour must be finishing.
 */
package com.melvonor.appschov2.mActivity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the three-page tour ends in the signed-in home. */
public class OnBoardingActivityTest extends StubServerTest {

    @Test
    public void skipOrNextUpToFinishOpensTheHome() {
        Activity skipped = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        skipped.findViewById(R.id.intro_btn_skip).performClick();
        assertEquals(MelvoNorActivity.class.getName(),
                shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        // A finishing tour does not remain behind the home screen.
        assertTrue(skipped.isFinishing());

        Activity tour = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        ViewPager pager = tour.findViewById(R.id.container);
        assertEquals(3, pager.getAdapter().getCount());

        tour.findViewById(R.id.intro_btn_next).performClick();
        tour.findViewById(R.id.intro_btn_next).performClick();
        // Page changes are animated, so the test waits until the pager reaches index 2, the last
        // of three pages.
        waitUntil(() -> pager.getCurrentItem() == 2);

        // On the last page the next button is hidden and the finish button takes its place.
        assertEquals(View.GONE, tour.findViewById(R.id.intro_btn_next).getVisibility());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.intro_btn_finish).getVisibility());
        tour.findViewById(R.id.intro_btn_finish).performClick();
        Intent next = shadowOf(config).getNextStartedActivity();
        assertEquals(MelvoNorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tour.isFinishing());
    }
}
