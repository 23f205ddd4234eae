package com.melvonor.appschov2.fragments;

import android.support.v7.widget.RecyclerView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Job 10: the campus Twitter feed of the public menu (TwitterFragment, TwitterAdapter). */
public class TwitterFragmentTest extends ListScreenTest {

    @Test
    public void showsTheTweetsAndATapOpensOne() {
        ViewMenuActivity activity = openFromPublicMenu(R.id.home_twitter);
        RecyclerView list = shownList(shownIn(activity, TwitterFragment.class));
        assertEquals(Arrays.asList("Lecture by a guest researcher tomorrow at 18:00.", "Registrations for sports are open."),
                rowTexts(list, R.id.content_row_twitter));

        row(list, R.id.content_row_twitter, "Registrations for sports are open.").performClick();
        assertOpenedLink(activity, "https://twitter.com/" + activity.getString(R.string.app_name) + "/status/1000000002");
    }
}
