/*
 * Checks the contact tab of the public pager. Signing in fills the contact list, and each card's
 * mail, phone and address open a chooser, the dialer and a map. An empty list on a large screen
 * must be a two-column grid. Config.contacts is a static list shared across the process, which is
 * why the first test checks that it starts empty.
 */
package com.melvonor.appschov2.fragments;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewPagerActivity;
import com.melvonor.appschov2.util.Config;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the contact tab lists the campus contact cards; mail, phone and address open their apps. */
public class ContactFragmentTest extends ListScreenTest {

    @Test
    public void contactCardsOpenMailDialerAndMap() {
        // no campus cached yet: Config has no contact
        assertEquals(0, Config.contacts.size());
        // signing in caches campus "paris", and the sign-in screen runs Config.onCreate again
        signIn("jdoe", "secret1");
        // A second card is built by hand after sign-in and appended behind the campus card, so it
        // appears as child 1 of the list.
        HashMap<String, Object> office = new HashMap<>();
        office.put("img", R.drawable.logo_dark);
        office.put("num", "0102030405");
        office.put("address", "1 rue de l'Ecole, Paris");
        Config.contacts.add(office);

        ViewPagerActivity pager = openPublicPagerTab(R.id.home_contact_indicator);
        RecyclerView list = shownList(() -> pager.getSupportFragmentManager().findFragmentByTag("contact"));

        // The first card yields the school name and mail, and the second yields the address and
        // number; the image entry gives no text.
        assertEquals("[Example School Paris, paris@school.example, 1 rue de l'Ecole, Paris, 0102030405]",
                texts(list).toString());
        list.getChildAt(0).findViewById(R.id.mail_row_contact).performClick();
        Intent mail = shadowOf(pager).getNextStartedActivity();
        // Mail goes through a chooser. The actual send intent is its EXTRA_INTENT, whose
        // EXTRA_EMAIL holds the campus address as a one-element array.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertArrayEquals(new String[]{"paris@school.example"},
                ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL));
        list.getChildAt(1).findViewById(R.id.number_row_contact).performClick();
        Intent dial = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number travels as a tel: URI with ACTION_DIAL, which opens the dialer rather than
        // placing a call.
        assertEquals("tel:0102030405", dial.getDataString());
        list.getChildAt(1).findViewById(R.id.address_row_contact).performClick();
        Intent map = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Only the prefix is checked, so the test does not depend on how the rest of the address
        // is encoded in the geo URI.
        assertTrue(map.getDataString().startsWith("geo:0,0?q=1 rue de"));
    }

    @Test
    public void noContactsOnALargeScreenShowAnEmptyGrid() {
        // The "+large" qualifier must be set before openPublicPagerTab, so that the activity is
        // created with the large-screen resources.
        RuntimeEnvironment.setQualifiers("+large");
        ViewPagerActivity pager = openPublicPagerTab(R.id.home_contact_indicator);
        assertEmptyTwoColumnGrid(shownList(() -> pager.getSupportFragmentManager().findFragmentByTag("contact")));
    }
}
