/*
 * Robolectric tests of the screen listing one ad's entries, started by an Intent carrying ID,
 * TITLE, COLOR and LETTER. The tests check the rows, the contact request stored by the stub
 * server, the cached copy and its notice while offline, refreshing after the cache has aged, and
 * an empty ad on a large screen. The rows helper returns 0 until an AnimatedAdapter is set, which
 * lets tests wait for the list to load. A last test drives AdsAdapter on its own to check the
 * Intent it starts.
 */
package com.melvonor.appschov2.mActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.adapters.AdsAdapter;
import com.melvonor.appschov2.animation.AnimatedAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.util.Config;

import org.json.JSONArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21 (and 22's offline cache): the ad's entries, its contact request, the cached copy offline, refresh. */
public class AdsDetailActivityTest extends StubServerTest {

    @Test
    public void listsTheEntriesAndPostsAContactRequest() {
        signIn("jdoe", "secret1");
        Activity ads = open();
        RecyclerView list = ads.findViewById(R.id.recyclerViewAds);
        waitUntil(() -> rows(list) == 2);

        View first = list.getChildAt(0);
        assertEquals("Web developer intern", text(first, R.id.title_row_adsdetail));
        assertEquals("Six months in a start-up.", text(first, R.id.content_row_adsdetail));
        // The letter shown comes from the "J" passed in the Intent.
        assertEquals("J", text(first, R.id.letter_text_ads));

        // Counted first, so the new request is the one at that index.
        int contacts = server.stored("contact").size();
        first.findViewById(R.id.adsdetail_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> server.stored("contact").size() == contacts + 1);
        // The user comes from the sign-in, the ad from ID 1 and the entry from the tapped row.
        assertEquals("{\"user\":\"jdoe\",\"ad\":1,\"entry\":\"101\"}", server.stored("contact").get(contacts).toString());
        View screen = ads.getWindow().getDecorView();
        // The snackbar appears after the post answers, so the test waits for its text view.
        waitUntil(() -> screen.findViewById(R.id.snackbar_text) != null);
        assertEquals("Contact request sent: Web developer intern", text(screen, R.id.snackbar_text));
    }

    @Test
    public void offlineShowsTheCachedEntriesWithTheLastUpdateAndRefreshReloadsThem() {
        signIn("jdoe", "secret1");
        RecyclerView online = open().findViewById(R.id.recyclerViewAds);
        waitUntil(() -> rows(online) == 2);

        goOffline();
        Activity ads = open();
        RecyclerView list = ads.findViewById(R.id.recyclerViewAds);
        waitUntil(() -> rows(list) == 2);

        assertEquals("Web developer intern", text(list.getChildAt(0), R.id.title_row_adsdetail));
        String notice = text(ads.getWindow().getDecorView(), R.id.snackbar_text);
        // The offline notice carries the time of the cached copy after a fixed prefix.
        assertTrue(notice, notice.startsWith("No Internet connection\nLast update: "));

        // without a cached copy the no-internet view replaces the list
        Activity other = Robolectric.buildActivity(AdsDetailActivity.class, intent(2)).setup().get();
        waitUntil(() -> true);
        assertEquals(View.VISIBLE, other.findViewById(R.id.internet_news).getVisibility());

        // back online, refresh loads the entries again once the cached copy is older than the refresh interval
        goBackOnline();
        JsonArray entries = server.data().getAsJsonArray("ads").get(0).getAsJsonObject().getAsJsonArray("entries");
        JsonObject added = entries.get(1).getAsJsonObject().deepCopy();
        added.addProperty("title", "Data analyst");
        entries.add(added);
        try {
            for (File f : config.getCacheDir().listFiles()) {
                // Backdates every cache file by the refresh interval plus one minute, so refresh
                // fetches again instead of reusing the copy.
                f.setLastModified(System.currentTimeMillis() - config.refreshIntervalMs - 60000);
            }
            shadowOf(ads).clickMenuItem(R.id.action_data_refresh);
            waitUntil(() -> rows(list) == 3);
            assertEquals("Data analyst", text(list.getChildAt(2), R.id.title_row_adsdetail));
        } finally {
            // Removes the added entry so later tests see the original ad.
            entries.remove(added);
        }
    }

    @Test
    public void anAdWithoutEntriesShowsAnEmptyListOnALargeScreen() {
        signIn("jdoe", "secret1");
        RuntimeEnvironment.setQualifiers("+large");
        JsonObject housing = server.data().getAsJsonArray("ads").get(1).getAsJsonObject();
        JsonArray entries = housing.getAsJsonArray("entries");
        housing.add("entries", new JsonArray());
        try {
            Activity ads = Robolectric.buildActivity(AdsDetailActivity.class, intent(2)).setup().get();
            // The progress bar going away marks the end of loading, since an empty list gives no
            // rows to wait for.
            waitUntil(() -> ads.findViewById(R.id.progressBarMain).getVisibility() == View.GONE);
            RecyclerView list = ads.findViewById(R.id.recyclerViewAds);
            // An empty answer still installs the AnimatedAdapter.
            assertTrue(list.getAdapter() instanceof AnimatedAdapter);
            assertEquals(0, list.getAdapter().getItemCount());
        } finally {
            housing.add("entries", entries);
        }
    }

    private Activity open() {
        return Robolectric.buildActivity(AdsDetailActivity.class, intent(1)).setup().get();
    }

    private Intent intent(int id) {
        return new Intent(config, AdsDetailActivity.class).putExtra("ID", id).putExtra("TITLE", "Jobs")
                .putExtra("COLOR", Color.RED).putExtra("LETTER", "J");
    }

    /** The rows of the entries' list once laid out (0 while the placeholder shows). */
    private static int rows(RecyclerView list) {
        if (!(list.getAdapter() instanceof AnimatedAdapter)) {
            return 0;
        }
        // A tall height lets every entry be laid out at once, so the child count equals the number
        // of entries.
        measureAndLayOut(list, 1080, 4000);
        return list.getChildCount();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void scrolledRowsShowTheirPlaceAndOpenOnlyTheirOwnLink() {
        signIn("jdoe", "secret1");
        JsonObject jobs = server.data().getAsJsonArray("ads").get(0).getAsJsonObject();
        JsonArray entries = jobs.getAsJsonArray("entries");
        // an entry with a place and no link, then one with a link without scheme and no place, in turn
        JsonArray alternating = new JsonArray();
        for (int i = 0; i < 8; i++) {
            // Even positions copy entry 0 and lose their url; odd ones copy entry 1 and get a url
            // without a scheme.
            JsonObject entry = entries.get(i % 2).getAsJsonObject().deepCopy();
            if (i % 2 == 0) {
                entry.remove("url");
            } else {
                entry.addProperty("url", "www.school.example/jobs/102");
            }
            alternating.add(entry);
        }
        jobs.add("entries", alternating);
        try {
            Activity ads = open();
            RecyclerView list = ads.findViewById(R.id.recyclerViewAds);
            waitUntil(() -> rows(list) > 0);
            // A short height shows only a few rows, so scrolling recycles them and rebinds the
            // views.
            measureAndLayOut(list, 1080, 600);
            scrollThrough(list, 1, row -> {
                // Only copies of entry 0 carry that title, and those are the ones with a place.
                boolean placed = texts(row).contains("Web developer intern");
                assertEquals(placed, row.findViewById(R.id.location_row_adsdetail).getVisibility() == View.VISIBLE);
                row.findViewById(R.id.adsdetail_read).performClick();
                Intent opened = shadowOf(ads).getNextStartedActivity();
                assertEquals(placed ? null : "http://www.school.example/jobs/102", opened == null ? null : opened.getDataString());
            });
        } finally {
            jobs.add("entries", entries);
        }
    }

    @Test
    public void anAdsListRowOpensItsAdInItsNamesColour() throws Exception {
        // Titles use the "name:subtitle" form that the adapter reads.
        JSONArray ads = new JSONArray("[{\"id\":1,\"title\":\"Jobs:Internships\"},{\"id\":2,\"title\":\"Housing:Studios\"},"
                + "{\"id\":3,\"title\":\"Clubs:Chess\"},{\"id\":4,\"title\":\"Sales:Books\"}]");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new AdsAdapter(Config.extractTitles(ads), Config.extractIds(ads), config));
        host.setContentView(list);
        measureAndLayOut(list, 1080, 1920);

        // the first name takes hue 1 of 4, half way from yellow to green
        list.getChildAt(0).findViewById(R.id.ads_read).performClick();
        // AdsAdapter was given the application context, so the started activity is recorded there.
        Intent opened = shadowOf(config).getNextStartedActivity();
        assertEquals(AdsDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The first row carries the first id from the JSON.
        assertEquals(1, opened.getIntExtra("ID", 0));
        assertEquals(Color.rgb(127, 255, 0), opened.getIntExtra("COLOR", 0));
    }
}
