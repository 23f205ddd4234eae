package com.melvonor.appschov2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewPagerActivity;
import com.melvonor.appschov2.mClass.MyGcmListenerService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Answering pushed messages from the messaging inbox: acknowledge, choose and write; the receipts
 * reach the server, or wait in the queues while offline.
 */
public class NotificationDialogFragmentTest extends StubServerTest {

    private static final String CHOICES = ",\"Choices\":[{\"Text\":\"Yes\"},{\"Text\":\"No\"}]";

    private void push(int id, String type, String title, String extra) {
        Intent message = new Intent().putExtra("id", String.valueOf(id)).putExtra("type", type)
                .putExtra("payload", "[{\"Title\":\"" + title + "\",\"Content\":\"Details\",\"Lang\":\"en\"" + extra + "}]");
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        waitUntil(() -> true);
    }

    /** Opens the inbox as the More menu does and lays out its rows. */
    private RecyclerView openInbox() {
        config.messagingWithoutRegistration = true;
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        activity.selectTab(4);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof MessagingFragment);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private AlertDialog tap(RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.messaging_row).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    private static AlertDialog checked(AlertDialog dialog, int choice) {
        ((RadioGroup) dialog.findViewById(R.id.radiogroup)).check(choice);
        return dialog;
    }

    private boolean posted(String kind, int id, String what) {
        for (JsonObject item : server.stored(kind)) {
            if (item.get("id").getAsInt() == id && item.get(kind.equals("receipt") ? "type" : "body").toString().contains(what)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void acknowledgesChoosesAndWritesFromTheInbox() throws Exception {
        push(140, "simple", "Gym closed", "");
        push(141, "multiplechoice", "Trip?", CHOICES);
        push(143, "openquestion", "Which room?", "");
        RecyclerView list = openInbox();

        // unanswered rows come newest first: the open question, the choice, the simple message
        tap(list, 2).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> posted("receipt", 140, "read"));
        ok(checked(tap(list, 1), 1));
        waitUntil(() -> posted("response", 141, "\"ResponseID\":\"1\""));
        AlertDialog dialog = tap(list, 0);
        ((TextView) dialog.findViewById(R.id.openquestion)).setText("Room 12");
        ok(dialog);
        waitUntil(() -> posted("response", 143, "\"ResponseText\":\"Room 12\""));
        waitUntil(() -> posted("receipt", 141, "read") && posted("receipt", 143, "read"));

        JSONArray stored = new JSONArray(config.getSharedPreferences("messaging", 0).getString("messages", ""));
        assertEquals("read", stored.getJSONObject(0).getString("response"));
        assertEquals("No", stored.getJSONObject(1).getString("response"));
        assertEquals("Room 12", stored.getJSONObject(2).getString("response"));
        list.layout(0, 0, 1080, 1920);
        assertEquals("No", ((TextView) list.getChildAt(1).findViewById(R.id.response_messaging)).getText().toString());
    }

    @Test
    public void anAnswerWrittenOfflineIsQueued() throws Exception {
        push(142, "openquestion", "Which room?", "");
        shadowOf((ConnectivityManager) config.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // the one pending message opens with the pager
        Robolectric.buildActivity(ViewPagerActivity.class).setup();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.openquestion)).setText("Room 12");
        ok(dialog);

        assertEquals("142", config.getSharedPreferences("read", 0).getString("msg_id_not_send", ""));
        assertEquals("142", config.getSharedPreferences("response", 0).getString("msg_id_not_send", ""));
        assertEquals("{\"ResponseText\":\"Room 12\"}", config.getSharedPreferences("response", 0).getString("msg_text_not_send", ""));
        assertTrue(!posted("receipt", 142, "read") && !posted("response", 142, "Room"));
        JSONArray stored = new JSONArray(config.getSharedPreferences("messaging", 0).getString("messages", ""));
        assertEquals("Room 12", stored.getJSONObject(0).getString("response"));
    }
}
