package com.melvonor.appschov2.mClass;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.MainActivity;
import com.melvonor.appschov2.mActivity.ViewPagerActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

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
        Intent message = new Intent().putExtra("from", "/topics/android-cd-").putExtra("id", String.valueOf(id))
                .putExtra("type", "multiplechoice")
                .putExtra("payload", "[{\"Title\":\"Trip?\",\"Content\":\"Choose\",\"Lang\":\"en\","
                        + "\"Choices\":[{\"Text\":\"Yes\"},{\"Text\":\"No\"}]}]");
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
    }

    private boolean posted(String kind, int id, String what) {
        for (JsonObject item : server.stored(kind)) {
            if (item.get("id").getAsInt() == id && item.toString().contains(what)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPushIsStoredAcknowledgedNotifiedAndOpensTheApp() throws Exception {
        push(151);
        waitUntil(() -> posted("receipt", 151, "received"));
        JSONArray stored = new JSONArray(config.getSharedPreferences("messaging", 0).getString("messages", ""));
        assertEquals("Trip?", stored.getJSONObject(0).getString("title"));

        Notification notification = shadowOf((NotificationManager) config.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(155);
        assertEquals("Trip?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // the user taps the notification: the splash forwards it to the public pager
        shadowOf(config).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(config).peekNextStartedActivity() != null;
        });
        Intent pager = shadowOf(config).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), pager.getComponent().getClassName());
        Robolectric.buildActivity(ViewPagerActivity.class, pager).setup();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Trip?", ((TextView) dialog.findViewById(R.id.title_dialog)).getText().toString());
        ((RadioGroup) dialog.findViewById(R.id.radiogroup)).check(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> posted("response", 151, "\"ResponseID\":\"0\""));
        waitUntil(() -> posted("receipt", 151, "read"));
        assertEquals("Yes", new JSONArray(config.getSharedPreferences("messaging", 0).getString("messages", ""))
                .getJSONObject(0).getString("response"));

        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent()).create().startCommand(0, 1);
        assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());
    }

    @Test
    public void anOfflinePushQueuesItsReceipt() {
        shadowOf((ConnectivityManager) config.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        push(152);
        waitUntil(() -> true);
        assertEquals("152", config.getSharedPreferences("received", 0).getString("msg_id_not_send", ""));
        assertTrue(!posted("receipt", 152, "received"));
        assertTrue(config.getSharedPreferences("messaging", 0).getString("messages", "").contains("Trip?"));
    }
}
