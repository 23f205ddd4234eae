package com.melvonor.appschov2.fragments;

import android.support.v7.widget.RecyclerView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** Job 10: the Dailymotion feed of the public menu (DailymotionFragment, DailymotionAdapter). */
public class DailymotionFragmentTest extends ListScreenTest {

    @Test
    public void showsTheVideosAndATapOpensOne() {
        ViewMenuActivity activity = openFromPublicMenu(R.id.home_dailymotion);
        RecyclerView list = shownList(shownIn(activity, DailymotionFragment.class));
        assertEquals(Collections.singletonList("Students talk about their exchange year"), rowTexts(list, R.id.title_row_dailymotion));

        list.getChildAt(0).performClick();
        assertOpenedLink(activity, "https://www.dailymotion.example/video/x1");
    }
}
