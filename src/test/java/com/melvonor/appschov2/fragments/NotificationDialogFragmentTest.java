/*
 * Robolectric tests that push messages through the shared test base, open the messaging inbox
 * inside a ViewPagerActivity, and answer them through their AlertDialogs. The helpers chain
 * together: openInbox lays out the list, tap clicks a row and waits for its dialog, checked
 * selects a radio id, and ok presses the positive button. Each test then checks three things: what
 * reached the stub server, what was written to the "messaging" store, and what was queued in the
 * "read" and "response" preferences. Row positions depend on the inbox order, which puts
 * unanswered messages first and the rest by date, newest first.
 */
package com.melvonor.appschov2.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewPagerActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Answering pushed messages from the messaging inbox: acknowledge, choose and write; the receipts
 * reach the server, or wait in the queues while offline.
 */
public class NotificationDialogFragmentTest extends ListScreenTest {

    /**
     * Begins with a comma so it joins the other fields of the pushed message; it gives two
     * choices, and checking radio id 1 stores "No", so ids follow the choice order from 0.
     */
    private static final String CHOICES = ",\"Choices\":[{\"Text\":\"Yes\"},{\"Text\":\"No\"}]";

    /** Opens the inbox as the More menu does and lays out its rows. */
    private RecyclerView openInbox() {
        // Set before the activity is built so that it is already in force when the inbox opens.
        config.messagingWithoutRegistration = true;
        RecyclerView list = openMessaging(Robolectric.buildActivity(ViewPagerActivity.class).setup().get())
                .findViewById(R.id.recyclerView);
        // RecyclerView creates its child rows only on layout, so getChildAt would return null
        // without this.
        measureAndLayOut(list, 1080, 1920);
        return list;
    }

    private AlertDialog tap(RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.messaging_row).performClick();
        // The click may open the dialog later, so the helper polls until the latest dialog exists
        // and is showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The always-true condition gives waitUntil a single pass, letting work started by the
        // click proceed before the caller checks anything.
        waitUntil(() -> true);
    }

    private static AlertDialog checked(AlertDialog dialog, int choice) {
        ((RadioGroup) dialog.findViewById(R.id.radiogroup)).check(choice);
        return dialog;
    }

    @Test
    public void acknowledgesChoosesAndWritesFromTheInbox() throws Exception {
        deliverPushMessage(140, "simple", "Gym closed", "Details", "");
        deliverPushMessage(141, "multiplechoice", "Trip?", "Details", CHOICES);
        deliverPushMessage(143, "openquestion", "Which room?", "Details", "");
        RecyclerView list = openInbox();

        // unanswered rows come newest first: the open question, the choice, the simple message
        tap(list, 2).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button on the simple message posts only a "read" receipt for 140.
        waitUntil(() -> postedToServer("receipt", 140, "read"));
        // Row 1 is message 141; radio id 1 is the second choice, so the response posts ResponseID
        // "1".
        ok(checked(tap(list, 1), 1));
        waitUntil(() -> postedToServer("response", 141, "\"ResponseID\":\"1\""));
        AlertDialog dialog = tap(list, 0);
        ((TextView) dialog.findViewById(R.id.openquestion)).setText("Room 12");
        ok(dialog);
        waitUntil(() -> postedToServer("response", 143, "\"ResponseText\":\"Room 12\""));
        // Opening messages 141 and 143 also sends their receipts; both are awaited in one
        // condition because their order is not checked.
        waitUntil(() -> postedToServer("receipt", 141, "read") && postedToServer("receipt", 143, "read"));

        // The store keeps push order (140, 141, 143), so indexes 0 to 2 map to those ids. The
        // simple message's response becomes "read", and the others keep their chosen or typed
        // answer.
        JSONArray stored = new JSONArray(config.getSharedPreferences("messaging", 0).getString("messages", ""));
        assertEquals("read", stored.getJSONObject(0).getString("response"));
        assertEquals("No", stored.getJSONObject(1).getString("response"));
        assertEquals("Room 12", stored.getJSONObject(2).getString("response"));
        // Laid out again so the row is rebound with the new response; answered rows sort newest
        // first (143, 141, 140), so 141 is still row 1.
        measureAndLayOut(list, 1080, 1920);
        assertEquals("No", ((TextView) list.getChildAt(1).findViewById(R.id.response_messaging)).getText().toString());
    }

    @Test
    public void anAnswerWrittenOfflineIsQueued() throws Exception {
        deliverPushMessage(142, "openquestion", "Which room?", "Details", "");
        // Offline is set before the pager starts, so every post in this test has to queue instead.
        goOffline();

        // the one pending message opens with the pager
        Robolectric.buildActivity(ViewPagerActivity.class).setup();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.openquestion)).setText("Room 12");
        ok(dialog);

        // The receipt and the answer are queued separately, each under "msg_id_not_send" in its
        // own preferences file.
        assertEquals("142", config.getSharedPreferences("read", 0).getString("msg_id_not_send", ""));
        assertEquals("142", config.getSharedPreferences("response", 0).getString("msg_id_not_send", ""));
        // The answer text is queued as the same JSON body that would have been posted.
        assertEquals("{\"ResponseText\":\"Room 12\"}", config.getSharedPreferences("response", 0).getString("msg_text_not_send", ""));
        assertTrue(!postedToServer("receipt", 142, "read") && !postedToServer("response", 142, "Room"));
        JSONArray stored = new JSONArray(config.getSharedPreferences("messaging", 0).getString("messages", ""));
        // The local store is updated even though nothing was sent.
        assertEquals("Room 12", stored.getJSONObject(0).getString("response"));
    }

    @Test
    public void receiptsAndAnswersWhosePostFailsAreQueuedUnderTheirMessage() {
        deliverPushMessage(150, "multiplechoice", "Trip?", "Details", CHOICES);
        deliverPushMessage(151, "multiplechoice", "Lunch?", "Details", CHOICES);
        RecyclerView list = openInbox();
        // 150 is read, then left unanswered
        tap(list, 1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> postedToServer("receipt", 150, "read"));

        // from now on the server refuses every post
        refuseReceiptsAndAnswers();
        SharedPreferences read = config.getSharedPreferences("read", 0);
        SharedPreferences response = config.getSharedPreferences("response", 0);
        AlertDialog dialog = tap(list, 0);
        // Opening 151 tries its read receipt first; the refused post leaves "151" queued in the
        // read preferences.
        waitUntil(() -> read.getString("msg_id_not_send", "").equals("151"));
        // the answer's post is held back until its dialog has closed
        CountDownLatch closed = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time. Any task submitted after this blocking one,
        // such as the answer's post, waits until the latch is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                // Runnable cannot throw a checked exception, so the interruption is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        ok(checked(dialog, 1));
        closed.countDown();
        // Once released, the refused post queues 151 in the response preferences.
        waitUntil(() -> response.getString("msg_id_not_send", "").equals("151"));
        // Message 150 is answered now, with choice 0, so a second id joins the queue.
        ok(checked(tap(list, 1), 0));
        waitUntil(() -> response.getString("msg_id_not_send", "").contains(","));
        // Queued ids and bodies are each joined by commas in queue order: 151 then 150, with
        // ResponseIDs "1" then "0".
        assertEquals("151,150", response.getString("msg_id_not_send", ""));
        assertEquals("{\"ResponseID\":\"1\"},{\"ResponseID\":\"0\"}", response.getString("msg_text_not_send", ""));
    }

    @Test
    public void answeredMessagesRunNewestFirstAndAnAcknowledgedOneKeepsItsDate() throws Exception {
        // Closes each stored object; type 0 marks a plain message.
        String plain = ",\"type\":0,\"content\":\"Details\",\"base_content\":\"\"}";
        // stored oldest first, as pushes append them; one date is in a form the inbox cannot read
        config.getSharedPreferences("messaging", 0).edit().putString("messages", "["
                + "{\"title\":\"Trip\",\"date\":\"25/11/24 18:00\",\"id\":150,\"response\":\"read\"" + plain + ","
                + "{\"title\":\"Old\",\"date\":\"2024-10-01\",\"id\":151,\"response\":\"read\"" + plain + ","
                + "{\"title\":\"Exam\",\"date\":\"20/02/25 09:15\",\"id\":152,\"response\":\"read\"" + plain + ","
                + "{\"title\":\"Party\",\"date\":\"15/06/25 12:00\",\"id\":153,\"response\":\"read\"" + plain + ","
                + "{\"title\":\"Gym closed\",\"date\":\"10/04/25 08:00\",\"id\":154,\"response\":\" \"" + plain + "]").apply();
        RecyclerView list = openInbox();
        // "Gym closed" has response " " and comes first as unanswered. The answered ones follow by
        // date, newest first, and "Old", whose date cannot be parsed, goes last.
        assertEquals(Arrays.asList("Gym closed", "Party", "Exam", "Trip", "Old"), rowTexts(list, R.id.title_messaging));
        // Dates stored as "dd/MM/yy HH:mm" are shown as day, short month and year, so "10/04/25
        // 08:00" becomes "10 Apr 2025". The unparsed one is left out of the check by the sublist.
        assertEquals(Arrays.asList("10 Apr 2025", "15 Jun 2025", "20 Feb 2025", "25 Nov 2024"),
                rowTexts(list, R.id.date_messaging).subList(0, 4));

        tap(list, 0).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> postedToServer("receipt", 154, "read"));
        measureAndLayOut(list, 1080, 1920);
        // After the acknowledgement the row is rebound; it keeps its date and stays first.
        assertEquals("10 Apr 2025", rowTexts(list, R.id.date_messaging).get(0));
    }
}
