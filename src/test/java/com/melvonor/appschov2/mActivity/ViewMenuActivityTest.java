/*
 * Checks the public drawer menu. At start it shows AboutFragment, each drawer item swaps in its
 * fragment after a short delay, and the inherited helper covers the login item and the exit
 * prompt. The second test stores two pending message ids before start, so a prompt appears. Its
 * positive button must lead to MessagingFragment, and other drawer items must still work
 * afterwards.
 */
package com.melvonor.appschov2.mActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.fragments.AboutFragment;
import com.melvonor.appschov2.fragments.AllSocialFragment;
import com.melvonor.appschov2.fragments.CategoriesFragment;
import com.melvonor.appschov2.fragments.ContactFragment;
import com.melvonor.appschov2.fragments.DailymotionFragment;
import com.melvonor.appschov2.fragments.EventsFragment;
import com.melvonor.appschov2.fragments.FacebookFragment2;
import com.melvonor.appschov2.fragments.FormFragment;
import com.melvonor.appschov2.fragments.MessagingFragment;
import com.melvonor.appschov2.fragments.NewsFragment;
import com.melvonor.appschov2.fragments.TwitterFragment;
import com.melvonor.appschov2.fragments.YoutubeFeedFragment;
import com.melvonor.appschov2.igefi.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The public menu: each drawer item shows its screen (instagram, which has no screen, falls back
 * to home), the login item opens sign-in, back asks before leaving.
 */
public class ViewMenuActivityTest extends StubServerTest {

    @Test
    public void drawerItemsLoginAndBack() {
        ViewMenuActivity activity = Robolectric.buildActivity(ViewMenuActivity.class).setup().get();

        // items and screens are parallel arrays: entry i of screens is the fragment expected after
        // tapping entry i of items, so the two must be edited together.
        int[] items = {R.id.home_news_indicator, R.id.home_events_indicator, R.id.home_all_social_indicator,
                R.id.home_contact_indicator, R.id.home_facebook, R.id.home_twitter, R.id.home_instagram,
                R.id.home_youtube, R.id.home_dailymotion, R.id.home_categories, R.id.home_notification,
                R.id.home_form, R.id.home_about_indicator};
        // home_instagram is paired with AboutFragment, the home screen it falls back to, just as
        // the about item is.
        Class<?>[] screens = {NewsFragment.class, EventsFragment.class, AllSocialFragment.class,
                ContactFragment.class, FacebookFragment2.class, TwitterFragment.class, AboutFragment.class,
                YoutubeFeedFragment.class, DailymotionFragment.class, CategoriesFragment.class,
                MessagingFragment.class, FormFragment.class, AboutFragment.class};
        // AboutFragment is the screen shown before any item is tapped.
        assertEquals(AboutFragment.class, shownScreen(activity).getClass());
        for (int i = 0; i < items.length; i++) {
            tapDrawerItem(activity, items[i]);
            // Each tap swaps the fragment only after a delay, so the main looper is advanced 400
            // ms before the shown screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(screens[i], shownScreen(activity).getClass());
        }

        assertLoginItemOpensSignInAndBackAsksBeforeLeaving(activity);
    }

    @Test
    public void okOnSeveralPendingMessagesOpensMessagingAndTheFormStaysReachable() {
        // Two pending ids are written with commit() before the activity is built, so the prompt is
        // already open when setup() returns.
        config.getSharedPreferences("messaging", Context.MODE_PRIVATE).edit().putInt("number_messages", 2)
                .putString("id_messages", "3,4").commit();
        ViewMenuActivity activity = Robolectric.buildActivity(ViewMenuActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shownScreen(activity) instanceof MessagingFragment);

        // The form item must still switch screens after messaging was opened from the prompt.
        tapDrawerItem(activity, R.id.home_form);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(FormFragment.class, shownScreen(activity).getClass());
    }
}
