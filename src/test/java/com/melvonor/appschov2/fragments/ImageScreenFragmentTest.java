/*
 * Tests that, with messaging disabled, the public menu's notification entry and the pager's More
 * messaging entry both show ImageScreenFragment, whose only text is messaging_text.
 */
package com.melvonor.appschov2.fragments;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;
import com.melvonor.appschov2.mActivity.ViewPagerActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 15: with messaging disabled, the messaging entries show the image screen instead. */
public class ImageScreenFragmentTest extends StubServerTest {

    @Test
    public void messagingEntriesShowTheImageScreenWhenMessagingIsDisabled() {
        // Set before either screen opens.
        config.messagingDisabled = true;

        ViewMenuActivity menu = openFromPublicMenu(R.id.home_notification);
        ViewPagerActivity pager = openPublicPagerTab(R.id.home_more);
        // The More item only exists once its tab has been laid out.
        settleUntil(() -> pager.findViewById(R.id.more_messaging) != null);
        pager.findViewById(R.id.more_messaging).performClick();
        settleUntil(() -> shownScreen(menu) instanceof ImageScreenFragment && shownScreen(pager) instanceof ImageScreenFragment);

        String text = config.getString(R.string.messaging_text);
        // One bracketed item means the view holds exactly one text.
        assertEquals("[" + text + "]", texts(shownScreen(menu).getView()).toString());
        assertEquals("[" + text + "]", texts(shownScreen(pager).getView()).toString());
    }
}
