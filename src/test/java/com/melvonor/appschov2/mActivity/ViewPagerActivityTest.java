/*
 * Checks the public pager activity. Bottom-bar tabs replace the fragment in frame, while the More
 * button shows MoreFragment in frame_more, and each of its items replaces the main fragment and
 * hides the overlay. The activity field is set at the start of each test and read by shown, which
 * advances the main looper so delayed fragment changes have landed before the lookup. The second
 * test saves and stops the activity between an overlay click and its delayed hide. It then checks
 * that the chosen screen and the hidden overlay survive the restart.
 */
package com.melvonor.appschov2.mActivity;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.fragments.AboutFragment;
import com.melvonor.appschov2.fragments.ContactFragment;
import com.melvonor.appschov2.fragments.DailymotionFragment;
import com.melvonor.appschov2.fragments.EventsFragment;
import com.melvonor.appschov2.fragments.FacebookFragment2;
import com.melvonor.appschov2.fragments.MessagingFragment;
import com.melvonor.appschov2.fragments.MoreFragment;
import com.melvonor.appschov2.fragments.NewsFragment;
import com.melvonor.appschov2.fragments.TwitterFragment;
import com.melvonor.appschov2.fragments.YoutubeFeedFragment;
import com.melvonor.appschov2.igefi.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The public pager: each bottom-bar tab and each item of the More overlay (opened again for every
 * item) shows its screen, the login item opens sign-in, back asks before leaving.
 */
public class ViewPagerActivityTest extends StubServerTest {

    /**
     * Set at the start of each test; shown dereferences it, so it must be set before the first
     * call.
     */
    private ViewPagerActivity activity;

    /**
     * Idles the main looper for 300 ms, enough for the delayed switches these tests trigger, then
     * returns the fragment in the container, or null if there is none.
     */
    private Fragment shown(int container) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void tabsMoreItemsLoginAndBack() {
        activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        // AboutFragment is the screen shown before any tab is pressed.
        assertEquals(AboutFragment.class, shown(R.id.frame).getClass());

        int[] tabs = {R.id.home_news_indicator, R.id.home_events_indicator, R.id.home_contact_indicator};
        Class<?>[] tabScreens = {NewsFragment.class, EventsFragment.class, ContactFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            assertEquals(tabScreens[i], shown(R.id.frame).getClass());
        }

        // items and itemScreens are parallel arrays; more_contact leads to the same
        // ContactFragment as the contact tab.
        int[] items = {R.id.more_facebook, R.id.more_twitter, R.id.more_youtube, R.id.more_messaging,
                R.id.more_dailymotion, R.id.more_contact};
        Class<?>[] itemScreens = {FacebookFragment2.class, TwitterFragment.class, YoutubeFeedFragment.class,
                MessagingFragment.class, DailymotionFragment.class, ContactFragment.class};
        for (int i = 0; i < items.length; i++) {
            // The overlay is opened again for every item, because choosing an item hides it.
            activity.findViewById(R.id.home_more).performClick();
            Fragment more = shown(R.id.frame_more);
            assertTrue(more instanceof MoreFragment && more.isVisible());
            more.getView().findViewById(items[i]).performClick();
            assertEquals(itemScreens[i], shown(R.id.frame).getClass());
            // Choosing an item must also close the overlay.
            assertFalse(more.isVisible());
        }

        assertLoginItemOpensSignInAndBackAsksBeforeLeaving(activity);
    }

    @Test
    public void leavingBeforeTheMoreOverlayHasClosedKeepsTheChosenScreen() {
        ActivityController<ViewPagerActivity> controller = Robolectric.buildActivity(ViewPagerActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.home_more).performClick();
        Fragment more = shown(R.id.frame_more);
        more.getView().findViewById(R.id.more_contact).performClick();
        // the user leaves at once: the state is saved before the overlay's delayed hide
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The delayed hide runs while the activity is stopped and its state has already been
        // saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        controller.start().resume();
        // Restarting without re-creating keeps the same activity, so the choice made before the
        // stop must still be on screen and the overlay hidden.
        assertEquals(ContactFragment.class, shown(R.id.frame).getClass());
        assertTrue(more.isHidden());
    }
}
