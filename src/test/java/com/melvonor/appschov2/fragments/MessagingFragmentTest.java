/*
 * Tests messaging in the public pager. A user registers with an e-mail, then sends back the
 * verification token the server stored for that registration; after that the inbox and the tag
 * selector are shown. Tag choices are written to the "messaging" SharedPreferences as slug and
 * slug_unsub, and the inbox is read back from there when messaging opens again. submit drives each
 * step through the same button, registration reads the latest record the server stored, and
 * chooseTags sets the server's tag list before answering the dialog. One test also shows that a
 * wrong token leaves the user unverified. Another shows that an empty inbox on a tablet shows as a
 * two-column grid.
 */
package com.melvonor.appschov2.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewPagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Messaging as the public pager's More menu opens it: e-mail registration, verification with the
 * token the server issued, then tag subscription and the inbox of pushed messages.
 */
public class MessagingFragmentTest extends ListScreenTest {

    /**
     * The e-mail and token steps share R.id.button, so one helper serves both.
     */
    private void submit(View root, int field, String text) {
        ((TextView) root.findViewById(field)).setText(text);
        root.findViewById(R.id.button).performClick();
        // A condition already true: it lets the work queued by the tap run before the next check.
        waitUntil(() -> true);
    }

    /** This test's registration on the server (the latest one). */
    private JsonObject registration() {
        // The last stored record is the one this test made; a submit must have stored one first,
        // or get throws.
        List<JsonObject> all = server.stored("registration");
        return all.get(all.size() - 1);
    }

    @Test
    public void registersThenSubscribesToTagsAndShowsTheInbox() {
        // setup runs the activity through create, start and resume.
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        View root = openMessaging(pager);
        submit(root, R.id.email_input, "jane@school.example");
        // After the e-mail step the token instructions are shown.
        assertEquals(View.VISIBLE, root.findViewById(R.id.instruction_token).getVisibility());
        // The token is read from the server's record, so the app sends back exactly what was
        // issued.
        submit(root, R.id.token_input, registration().get("VerificationToken").getAsString());
        assertTrue(registration().get("done").getAsBoolean());
        // A verified user with no messages sees no_message.
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_message).getVisibility());

        deliverPushMessage(31, "simple", "Gym closed", "Friday", "");

        // Messaging is opened again so the inbox is built with the delivered message.
        root = openMessaging(pager);
        RecyclerView list = root.findViewById(R.id.recyclerView);
        // Forces a measure and layout at 1080 by 1920 so child 0 exists.
        measureAndLayOut(list, 1080, 1920);
        assertEquals("Gym closed", ((TextView) list.getChildAt(0).findViewById(R.id.title_messaging)).getText().toString());

        View tags = root.findViewById(R.id.tags_selector);
        assertEquals(View.VISIBLE, tags.getVisibility());
        tags.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        // The server offers two tags.
        assertEquals(2, options.getAdapter().getCount());
        // Checks option 1; the neutral button then confirms the choice.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> !dialog.isShowing());
        SharedPreferences prefs = config.getSharedPreferences("messaging", 0);
        // The checked tag is stored as slug and the unchecked one as slug_unsub.
        assertEquals("careers", prefs.getString("slug", ""));
        assertEquals("sports", prefs.getString("slug_unsub", ""));
    }

    @Test
    public void aWrongVerificationTokenIsRefused() {
        View root = openMessaging(Robolectric.buildActivity(ViewPagerActivity.class).setup().get());
        submit(root, R.id.email_input, "jane@school.example");
        submit(root, R.id.token_input, "wrong-token");
        // Both the server's record and the local flag stay unverified.
        assertFalse(registration().get("verified").getAsBoolean());
        assertFalse(config.getSharedPreferences("messaging", 0).getBoolean("verified", false));
        // The connection view stays shown so the user can try again.
        assertEquals(View.VISIBLE, root.findViewById(R.id.messaging_connection).getVisibility());
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void anEmptyInboxOpensOnATablet() {
        // No registration is needed, and the stored inbox is an empty JSON array.
        config.messagingWithoutRegistration = true;
        config.getSharedPreferences("messaging", 0).edit().putString("messages", "[]").apply();
        RecyclerView list = openMessaging(Robolectric.buildActivity(ViewPagerActivity.class).setup().get())
                .findViewById(R.id.recyclerView);
        assertEquals(0, list.getAdapter().getItemCount());
        // The xlarge-port qualifier gives the grid two spans.
        assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    /** Opens messaging on the tags the server lists now and answers their dialog with the option checked (or none). */
    private SharedPreferences chooseTags(ViewPagerActivity pager, String tags, int option) {
        // Replaces the server's tags before messaging opens, so the dialog lists these.
        server.data().add("tags", JsonParser.parseString(tags));
        openMessaging(pager).findViewById(R.id.tags_selector).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        // A negative option confirms the dialog with nothing checked.
        if (option >= 0) {
            options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        }
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> !dialog.isShowing());
        return config.getSharedPreferences("messaging", 0);
    }

    @Test
    public void theTagDialogTakesOnlyTheAllStudentsTagOrASlugInsideAnother() {
        // The original tags are kept for the finally block.
        JsonArray tags = server.data().getAsJsonArray("tags");
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        View root = openMessaging(pager);
        submit(root, R.id.email_input, "jane@school.example");
        submit(root, R.id.token_input, registration().get("VerificationToken").getAsString());
        try {
            SharedPreferences prefs = chooseTags(pager, "[{\"Name\":\"All students\",\"Slug\":\"all-students\"}]", -1);
            // The "?" default would show for an unwritten key, so "" proves both keys were written
            // empty: a lone all-students tag leads to neither subscribing nor unsubscribing.
            assertEquals("", prefs.getString("slug", "?") + prefs.getString("slug_unsub", "?"));

            // With three tags and option 1 checked, slug becomes sports-club and slug_unsub
            // sports, and all-students goes in neither.
            prefs = chooseTags(pager, "[{\"Name\":\"All students\",\"Slug\":\"all-students\"},"
                    + "{\"Name\":\"Sports\",\"Slug\":\"sports\"},{\"Name\":\"Sports club\",\"Slug\":\"sports-club\"}]", 1);
            assertEquals("sports-club", prefs.getString("slug", ""));
            assertEquals("sports", prefs.getString("slug_unsub", ""));
        } finally {
            // Puts back the original tags even if a check failed.
            server.data().add("tags", tags);
        }
    }
}
