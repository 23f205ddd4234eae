package com.melvonor.appschov2.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Job 10: the YouTube feed of the public menu (YoutubeFeedFragment, YoutubeAdapter). */
public class YoutubeFeedFragmentTest extends ListScreenTest {

    @Test
    public void showsTheVideosAndATapOpensOne() {
        ViewMenuActivity activity = openFromPublicMenu(R.id.home_youtube);
        RecyclerView list = shownList(shownIn(activity, YoutubeFeedFragment.class));
        assertEquals(Arrays.asList("Campus tour", "Graduation ceremony"), rowTexts(list, R.id.title_row_youtube));

        row(list, R.id.title_row_youtube, "Graduation ceremony").performClick();
        assertOpenedLink(activity, "https://www.youtube.example/watch?v=grad");
    }

    @Test
    public void aThumbnailNarrowerThanTheRowIsShown() {
        ViewMenuActivity activity = openFromPublicMenu(R.id.home_youtube);
        RecyclerView list = shownList(shownIn(activity, YoutubeFeedFragment.class));
        View thumbnail = row(list, R.id.title_row_youtube, "Campus tour").findViewById(R.id.img_big_row_youtube);
        waitUntil(() -> thumbnail.getVisibility() == View.VISIBLE);
    }
}
