/*
 * Drives the push path end to end. A message reaches MyGcmListenerService either through
 * deliverPushMessage or through a started service whose Intent extras form the message. The tests
 * then read what it left in the "messaging" and "received" preferences, the notifications it
 * posted and the receipts it sent to the server. Each notification is looked up under the message
 * id plus four (151 gives 155), and its content intent is followed through the app's routing to
 * the screen that opens the message. Receipt and answer posts are polled with waitUntil rather
 * than checked once.
 */
package com.melvonor.appschov2.mClass;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.MainActivity;
import com.melvonor.appschov2.mActivity.MelvoNorActivity;
import com.melvonor.appschov2.mActivity.ViewPagerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push message as the messaging service delivers it: stored, acknowledged and notified; its
 * notification opens the app on the message, where it is answered. A token refresh takes a new
 * token.
 */
public class MyGcmListenerServiceTest extends StubServerTest {

    /**
     * Two choices, Yes then No, so choice 0 is Yes, which is the stored response the first test
     * expects at its end.
     */
    private static void push(int id) {
        deliverPushMessage(id, "multiplechoice", "Trip?", "Choose", ",\"Choices\":[{\"Text\":\"Yes\"},{\"Text\":\"No\"}]");
    }

    @Test
    public void aPushIsStoredAcknowledgedNotifiedAndOpensTheApp() throws Exception {
        push(151);
        waitUntil(() -> postedToServer("receipt", 151, "received"));
        JSONArray stored = new JSONArray(config.getSharedPreferences("messaging", 0).getString("messages", ""));
        assertEquals("Trip?", stored.getJSONObject(0).getString("title"));

        Notification notification = shadowOf((NotificationManager) config.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(155);
        assertEquals("Trip?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is what a tap would start; the test starts it itself and follows the
        // routing.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // the user taps the notification: the splash forwards it to the public pager
        Intent pager = startAndFollowRouting(opened, true);
        assertEquals(ViewPagerActivity.class.getName(), pager.getComponent().getClassName());
        // setup runs the activity through to resumed. The message dialog appears later, so the
        // test polls for it.
        Robolectric.buildActivity(ViewPagerActivity.class, pager).setup();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Trip?", ((TextView) dialog.findViewById(R.id.title_dialog)).getText().toString());
        ((RadioGroup) dialog.findViewById(R.id.radiogroup)).check(0);
        // The answer posts a response with ResponseID "0" and a "read" receipt. They are polled
        // one after the other, and a post that arrived first still matches.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> postedToServer("response", 151, "\"ResponseID\":\"0\""));
        waitUntil(() -> postedToServer("receipt", 151, "read"));
        // The stored response is the chosen choice's text, not its index.
        assertEquals("Yes", new JSONArray(config.getSharedPreferences("messaging", 0).getString("messages", ""))
                .getJSONObject(0).getString("response"));

        // The token is read before the refresh; starting MyInstanceIDListenerService must leave a
        // different one behind.
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent()).create().startCommand(0, 1);
        assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());
    }

    @Test
    public void aSignedInUserTapsTheNotificationAndSeesTheMessageOnTheHome() {
        // When signed in, the same tap routes to MelvoNorActivity rather than the public pager;
        // message 153 is notified under 157.
        signIn("jdoe", "secret1");
        push(153);
        Notification notification = shadowOf((NotificationManager) config.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(157);
        Intent home = startAndFollowRouting(shadowOf(notification.contentIntent).getSavedIntent(), true);
        assertEquals(MelvoNorActivity.class.getName(), home.getComponent().getClassName());
        MelvoNorActivity activity = Robolectric.buildActivity(MelvoNorActivity.class, home).setup().get();
        waitUntil(() -> message(activity) != null && message(activity).isShowing());
        assertEquals("Trip?", ((TextView) message(activity).findViewById(R.id.title_dialog)).getText().toString());
    }

    /** The dialog of the message the home opened (a planning-change dialog may show beside it). */
    private static Dialog message(MelvoNorActivity activity) {
        // Null until the home has added the fragment under "tag", which lets waitUntil poll on it.
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
        return shown == null ? null : shown.getDialog();
    }

    @Test
    public void anOfflinePushQueuesItsReceipt() {
        // Offline, the receipt is queued in "received" under msg_id_not_send instead of being
        // posted, while the message is still stored.
        goOffline();
        push(152);
        waitUntil(() -> true);
        assertEquals("152", config.getSharedPreferences("received", 0).getString("msg_id_not_send", ""));
        assertTrue(!postedToServer("receipt", 152, "received"));
        assertTrue(config.getSharedPreferences("messaging", 0).getString("messages", "").contains("Trip?"));
    }

    /**
     * Builds the extras the way RemoteMessage reads them: "from" is left out of the data map, and
     * id, type and payload become string data entries.
     */
    private static Intent message(int id, String type, String payload) {
        return new Intent().putExtra("from", "/topics/android-cd-").putExtra("id", String.valueOf(id))
                .putExtra("type", type).putExtra("payload", payload);
    }

    @Test
    public void theEntryInTheDeviceLanguageIsShownAndStoredWhereverItStands() throws Exception {
        // The payload lists one entry per language. Under the test's English locale the en entry
        // is expected, even though it stands second.
        Robolectric.buildService(MyGcmListenerService.class, message(160, "multiplechoice",
                "[{\"Title\":\"Sortie ?\",\"Content\":\"Choisir\",\"Lang\":\"fr\",\"Choices\":[{\"Text\":\"Oui\"}]},"
                        + "{\"Title\":\"Trip?\",\"Content\":\"Choose\",\"Lang\":\"en\",\"Choices\":[{\"Text\":\"Yes\"}]}]"))
                .create().startCommand(0, 1);

        Notification notification = shadowOf((NotificationManager) config.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(164);
        assertEquals("Trip?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        JSONObject stored = new JSONArray(config.getSharedPreferences("messaging", 0).getString("messages", "")).getJSONObject(0);
        assertEquals("Trip?", stored.getString("title"));
        // base_content keeps only the Choices array of the chosen entry.
        assertEquals("[{\"Text\":\"Yes\"}]", stored.getString("base_content"));
    }

    @Test
    public void receiptsTheServerRefusesAreQueuedEachUnderItsOwnId() {
        refuseReceiptsAndAnswers();
        String payload = "[{\"Title\":\"Gym closed\",\"Content\":\"Details\",\"Lang\":\"en\"}]";
        // the second message arrives before the first receipt has been answered
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
        // Both starts go to one service instance, with start ids 1 and 2 and no wait between them.
        service.onStartCommand(message(161, "simple", payload), 0, 1);
        service.onStartCommand(message(162, "simple", payload), 0, 2);

        // Seven characters is "161,162" or "162,161": two three-digit ids and a comma, so the wait
        // ends once both are queued.
        waitUntil(() -> config.getSharedPreferences("received", 0).getString("msg_id_not_send", "").length() == 7);
        List<String> queued = Arrays.asList(config.getSharedPreferences("received", 0).getString("msg_id_not_send", "").split(","));
        // The test does not fix the queue order, so only membership is checked.
        assertTrue(queued.toString(), queued.containsAll(List.of("161", "162")));
    }

    @Test
    public void aMessageArrivingAtThirtyUnansweredIsKeptAndItsNotificationPointsAtIt() throws Exception {
        // Thirty stored messages with ids 1 to 30, each unanswered (response is a single space).
        JSONArray unanswered = new JSONArray();
        for (int id = 1; id <= 30; id++) {
            unanswered.put(new JSONObject().put("title", "Old " + id).put("date", "01/09/26 10:00").put("id", id)
                    .put("response", " ").put("type", 0).put("content", "Details").put("base_content", ""));
        }
        config.getSharedPreferences("messaging", 0).edit().putString("messages", unanswered.toString()).apply();

        deliverPushMessage(170, "simple", "Gym closed", "Details", "");

        // The list stays at thirty and now starts at "Old 2": the oldest entry gives way to
        // message 170.
        JSONArray stored = new JSONArray(config.getSharedPreferences("messaging", 0).getString("messages", ""));
        assertEquals(30, stored.length());
        assertEquals("Old 2", stored.getJSONObject(0).getString("title"));
        Notification notification = shadowOf((NotificationManager) config.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(174);
        // The notification's "gcm" extra is a JSON array whose first entry carries the stored
        // index of the new message. That index is looked up, not assumed to be 29.
        int position = new JSONArray(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("gcm"))
                .getJSONObject(0).getInt("position");
        assertEquals(170, stored.getJSONObject(position).getInt("id"));
    }
}
