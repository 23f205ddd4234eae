/*
 * Robolectric tests of the public menu's YouTube feed, built on ListScreenTest helpers. Each test
 * opens the feed, reads row titles and taps rows to check the opened link. Tests that replace the
 * "youtube" array in the stub server's data put the original back in a finally block.
 */
package com.melvonor.appschov2.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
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
        // A tapped row opens its own video's url.
        assertOpenedLink(activity, "https://www.youtube.example/watch?v=grad");
    }

    @Test
    public void anAnswerWithoutVideosShowsAnEmptyList() {
        JsonArray videos = server.data().getAsJsonArray("youtube");
        // The key is kept but set to JSON null, so the answer has no array to read.
        server.data().add("youtube", JsonNull.INSTANCE);
        try {
            ViewMenuActivity activity = openFromPublicMenu(R.id.home_youtube);
            RecyclerView list = shownList(shownIn(activity, YoutubeFeedFragment.class));
            assertEquals(0, list.getAdapter().getItemCount());
        } finally {
            server.data().add("youtube", videos);
        }
    }

    @Test
    public void aVideoWithAnotherDateFormatOrNoViewCountShowsItsOwnTitleAndLink() {
        JsonArray videos = server.data().getAsJsonArray("youtube");
        // The copy keeps the two original videos first, so data order and list order stay the
        // same.
        JsonArray more = videos.deepCopy();
        for (int i = 1; i <= 8; i++) {
            // Starts use the "@-n 10:00" form, while Open day has an ISO timestamp.
            more.add(video("Lecture " + i, "@-" + i + " 10:00", "lecture" + i));
        }
        more.add(video("Open day", "2025-03-01T10:00:00Z", "open"));
        more.add(video("Sports day", "@-9 10:00", "sports"));
        // Sports day is the last element, and it alone lacks a view count.
        more.get(more.size() - 1).getAsJsonObject().remove("viewcount");
        server.data().add("youtube", more);
        try {
            ViewMenuActivity activity = openFromPublicMenu(R.id.home_youtube);
            RecyclerView list = shownList(shownIn(activity, YoutubeFeedFragment.class));
            // Every row shown while scrolling must carry the title at its adapter position,
            // including rows that have been recycled.
            scrollThrough(list, 1, row -> assertEquals(more.get(list.getChildAdapterPosition(row)).getAsJsonObject().get("title").getAsString(),
                    ((TextView) row.findViewById(R.id.title_row_youtube)).getText().toString()));

            row(list, R.id.title_row_youtube, "Open day").performClick();
            assertOpenedLink(activity, "https://www.youtube.example/watch?v=open");
            row(list, R.id.title_row_youtube, "Sports day").performClick();
            assertOpenedLink(activity, "https://www.youtube.example/watch?v=sports");
        } finally {
            server.data().add("youtube", videos);
        }
    }

    /**
     * Builds the fields the feed reads: a title, a start, a fixed view count of "120" and a url
     * ending with the given id.
     */
    private static JsonObject video(String title, String start, String id) {
        JsonObject video = new JsonObject();
        video.addProperty("title", title);
        video.addProperty("start", start);
        video.addProperty("viewcount", "120");
        video.addProperty("url", "https://www.youtube.example/watch?v=" + id);
        return video;
    }

    @Test
    public void aThumbnailNarrowerThanTheRowIsShown() {
        ViewMenuActivity activity = openFromPublicMenu(R.id.home_youtube);
        RecyclerView list = shownList(shownIn(activity, YoutubeFeedFragment.class));
        View thumbnail = row(list, R.id.title_row_youtube, "Campus tour").findViewById(R.id.img_big_row_youtube);
        // The thumbnail of the first original video must become visible once its image is loaded.
        waitUntil(() -> thumbnail.getVisibility() == View.VISIBLE);
    }
}
