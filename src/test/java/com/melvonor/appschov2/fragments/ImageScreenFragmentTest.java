package com.melvonor.appschov2.fragments;

import android.support.design.widget.NavigationView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;
import com.melvonor.appschov2.mActivity.ViewPagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Job 15: with messaging disabled, the messaging entries show the image screen instead. */
public class ImageScreenFragmentTest extends PublicScreenTest {

    @Test
    public void messagingEntriesShowTheImageScreenWhenMessagingIsDisabled() {
        config.messagingDisabled = true;

        ViewMenuActivity menu = Robolectric.buildActivity(ViewMenuActivity.class).setup().get();
        ((NavigationView) menu.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.home_notification, 0);
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        pager.findViewById(R.id.home_more).performClick();
        settleUntil(() -> pager.findViewById(R.id.more_messaging) != null);
        pager.findViewById(R.id.more_messaging).performClick();
        settleUntil(() -> menu.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof ImageScreenFragment
                && pager.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof ImageScreenFragment);

        String text = config.getString(R.string.messaging_text);
        assertEquals("[" + text + "]", texts(menu.getSupportFragmentManager().findFragmentById(R.id.frame).getView()).toString());
        assertEquals("[" + text + "]", texts(pager.getSupportFragmentManager().findFragmentById(R.id.frame).getView()).toString());
    }
}
