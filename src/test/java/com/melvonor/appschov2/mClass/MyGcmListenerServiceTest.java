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
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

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
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // the user taps the notification: the splash forwards it to the public pager
        Intent pager = startAndFollowRouting(opened, true);
        assertEquals(ViewPagerActivity.class.getName(), pager.getComponent().getClassName());
        Robolectric.buildActivity(ViewPagerActivity.class, pager).setup();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Trip?", ((TextView) dialog.findViewById(R.id.title_dialog)).getText().toString());
        ((RadioGroup) dialog.findViewById(R.id.radiogroup)).check(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> postedToServer("response", 151, "\"ResponseID\":\"0\""));
        waitUntil(() -> postedToServer("receipt", 151, "read"));
        assertEquals("Yes", new JSONArray(config.getSharedPreferences("messaging", 0).getString("messages", ""))
                .getJSONObject(0).getString("response"));

        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent()).create().startCommand(0, 1);
        assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());
    }

    @Test
    public void aSignedInUserTapsTheNotificationAndSeesTheMessageOnTheHome() {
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
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
        return shown == null ? null : shown.getDialog();
    }

    @Test
    public void anOfflinePushQueuesItsReceipt() {
        goOffline();
        push(152);
        waitUntil(() -> true);
        assertEquals("152", config.getSharedPreferences("received", 0).getString("msg_id_not_send", ""));
        assertTrue(!postedToServer("receipt", 152, "received"));
        assertTrue(config.getSharedPreferences("messaging", 0).getString("messages", "").contains("Trip?"));
    }
}
