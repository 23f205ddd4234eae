/*
 * Covers the background puller service. The boot broadcast schedules it on a repeating alarm, and
 * a second start after the server data changed posts notifications for changed classes and grades.
 * An expired session makes it sign in again and start itself anew, and queued message receipts and
 * answers are resent once online or kept whole when refused. Tests that change server.data() do so
 * under its lock and put the arrays back with restore in a finally block. The cached, text,
 * findUser and queued helpers read the cache, notifications, server users and outgoing queues.
 */
package com.melvonor.appschov2.mClass;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvonor.appschov2.StubServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: the boot broadcast schedules the puller, which notifies changes, signs in again and resends. */
public class BackgroundPullerTest extends StubServerTest {

    @Test
    public void bootBroadcastSchedulesThePuller() {
        // The boot-completed broadcast alone must lead to the alarm checked below.
        config.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitUntil(() -> true);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) config.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 150000 ms is two and a half minutes between pulls.
        assertEquals(150000L, alarm.interval);
        assertEquals(BackgroundPuller.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pullerNotifiesChangedPlanningAndGrades() throws Exception {
        signIn("jdoe", "secret1");
        ServiceController<BackgroundPuller> puller = Robolectric.buildService(BackgroundPuller.class).create();
        // The first start fills the planning and grades caches that the second start is checked
        // against, so the test waits for both before changing any data.
        puller.startCommand(0, 1);
        waitUntil(() -> cached(config.planningUrl) && cached(config.gradesUrl));

        JsonArray planning = server.data().getAsJsonObject("planning").getAsJsonArray("L3-INFO");
        JsonArray grades = findUser("jdoe").getAsJsonArray("grades");
        // These deep copies are what restore puts back in the finally block.
        JsonArray planningBefore = planning.deepCopy();
        JsonArray gradesBefore = grades.deepCopy();
        try {
            // Edits hold the server.data() lock, as restore does, so they cannot interleave with
            // other holders of that lock.
            synchronized (server.data()) {
                // Four changes follow: the first class moves, a class named Compilers is added as
                // a copy of the second with a new uid, a grade changes and a grade named Security
                // is added.
                planning.get(0).getAsJsonObject().addProperty("location", "Room 999");
                JsonObject added = planning.get(1).getAsJsonObject().deepCopy();
                added.addProperty("uid", "l3-new");
                added.addProperty("summary", "Compilers");
                planning.add(added);
                JsonArray semester5 = grades.get(0).getAsJsonObject().getAsJsonArray("data")
                        .get(0).getAsJsonObject().getAsJsonArray("data");
                semester5.get(2).getAsJsonObject().addProperty("grade", "13.00");
                JsonObject newGrade = semester5.get(0).getAsJsonObject().deepCopy();
                newGrade.addProperty("subject", "Security");
                semester5.add(newGrade);
            }

            // The second start compares the new data with the cache and should post one
            // notification per change, four in all.
            puller.startCommand(0, 2);
            ShadowNotificationManager notifications =
                    shadowOf((NotificationManager) config.getSystemService(Context.NOTIFICATION_SERVICE));
            waitUntil(() -> notifications.size() == 4);

            // Ids 1 and 2 carry the planning changes and ids 3 and 4 the grade changes, so the
            // test also fixes which id each kind of change gets.
            assertEquals("Algorithms", text(notifications.getNotification(2)));
            assertEquals("Compilers", text(notifications.getNotification(1)));
            assertEquals("Grade changed: ", text(notifications.getNotification(4)));
            assertEquals("New grade: Good work", text(notifications.getNotification(3)));
        } finally {
            restore(planning, planningBefore);
            restore(grades, gradesBefore);
        }
    }

    @Test
    public void expiredSessionSignsInAgain() throws Exception {
        signIn("jdoe", "secret1");
        // The user_info entry cached at sign-in must differ once the puller has signed in again.
        String tokenBefore = FileCache.readCache(config, "user_info", false, 0);
        server.expireSessions();

        Robolectric.buildService(BackgroundPuller.class).create().startCommand(0, 1);
        // The puller starting itself again marks the end of the re-login, so the test waits for
        // that start.
        waitUntil(() -> {
            Intent started = shadowOf(config).getNextStartedService();
            return started != null && started.getComponent().getClassName().equals(BackgroundPuller.class.getName());
        });

        assertNotEquals(tokenBefore, FileCache.readCache(config, "user_info", false, 0));
    }

    @Test
    public void queuedReceiptsWaitForTheNetworkThenAreResent() {
        // Two receipt ids and one answer are queued as comma-separated ids in the received and
        // response preferences.
        config.getSharedPreferences("received", 0).edit().putString("msg_id_not_send", "9012,9040").apply();
        config.getSharedPreferences("response", 0).edit().putString("msg_id_not_send", "9007")
                .putString("msg_text_not_send", "yes").apply();
        goOffline();

        Robolectric.buildService(BackgroundPuller.class).create().startCommand(0, 1);
        // Checked right after the offline start: the receipt queue is untouched because nothing
        // could be sent.
        assertEquals("9012,9040", config.getSharedPreferences("received", 0).getString("msg_id_not_send", ""));

        goBackOnline();
        // Counts are taken before the online start, so the wait looks only for new stores: two
        // receipts and one response.
        int receipts = server.stored("receipt").size();
        int responses = server.stored("response").size();
        Robolectric.buildService(BackgroundPuller.class).create().startCommand(0, 2);
        waitUntil(() -> server.stored("receipt").size() >= receipts + 2 && server.stored("response").size() >= responses + 1);

        // A fully sent queue is left as the empty string.
        assertEquals("", config.getSharedPreferences("received", 0).getString("msg_id_not_send", ""));
        assertTrue(server.stored("receipt").toString().contains("{\"id\":9040,\"type\":\"received\"}"));
        assertTrue(server.stored("response").toString().contains("{\"id\":9007,\"body\":\"yes\"}"));
    }

    /**
     * True when readCache finds the entry for the URL; FileNotFoundException means nothing is
     * cached yet.
     */
    private boolean cached(String url) {
        try {
            return FileCache.readCache(config, url, true, 0) != null;
        } catch (java.io.FileNotFoundException e) {
            return false;
        }
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" instead of throwing, so the assertion
        // reports it as a plain mismatch.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Looks a user up by id in the server's users array and throws IllegalArgumentException naming
     * the id when none matches.
     */
    private static JsonObject findUser(String id) {
        for (JsonElement user : server.data().getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("id").getAsString().equals(id)) {
                return user.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException(id);
    }

    /**
     * Empties the live array in place and refills it from the saved copy, so server.data() keeps
     * the same JsonArray object. The swap holds the data lock, so no other holder sees it halfway.
     */
    private static void restore(JsonArray live, JsonArray saved) {
        synchronized (server.data()) {
            while (live.size() > 0) {
                live.remove(0);
            }
            live.addAll(saved);
        }
    }

    @Test
    public void resendsTheServerRefusesStayQueuedWholeAtEachStart() {
        // The queued answer is itself a JSON string and must come back unchanged after each
        // refused attempt.
        String answer = "{\"ResponseText\":\"Room 12, floor 2\"}";
        config.getSharedPreferences("received", 0).edit().putString("msg_id_not_send", "9012,9040").apply();
        config.getSharedPreferences("response", 0).edit().putString("msg_id_not_send", "9007")
                .putString("msg_text_not_send", answer).apply();
        refuseReceiptsAndAnswers();

        ServiceController<BackgroundPuller> puller = Robolectric.buildService(BackgroundPuller.class).create();
        // Two starts of the same service instance; after each, both whole queues must still be
        // there in their original order.
        for (int start = 1; start <= 2; start++) {
            puller.startCommand(0, start);
            waitUntil(() -> queued("received").equals("9012,9040") && queued("response").equals("9007"));
            assertEquals(answer, config.getSharedPreferences("response", 0).getString("msg_text_not_send", ""));
        }
    }

    @Test
    public void aChangedClassIsNotifiedBesideAClassWithoutDescription() {
        JsonArray planning = server.data().getAsJsonObject("planning").getAsJsonArray("L3-INFO");
        JsonArray planningBefore = planning.deepCopy();
        try {
            synchronized (server.data()) {
                // The first class loses its description before the first pull, so the cached
                // planning holds a class without one.
                planning.get(0).getAsJsonObject().remove("description");
            }
            signIn("jdoe", "secret1");
            ServiceController<BackgroundPuller> puller = Robolectric.buildService(BackgroundPuller.class).create();
            puller.startCommand(0, 1);
            waitUntil(() -> cached(config.planningUrl));

            synchronized (server.data()) {
                // Only the second class changes; its notification must still be posted even though
                // the first class has no description.
                planning.get(1).getAsJsonObject().addProperty("location", "Lab 9");
            }
            puller.startCommand(0, 2);
            ShadowNotificationManager notifications =
                    shadowOf((NotificationManager) config.getSystemService(Context.NOTIFICATION_SERVICE));
            waitUntil(() -> notifications.getNotification(2) != null);
            // Databases is the summary of the second class in the server data.
            assertEquals("Databases", text(notifications.getNotification(2)));
        } finally {
            restore(planning, planningBefore);
        }
    }

    /**
     * Reads the comma-separated id queue of the given preferences file, or the empty string when
     * nothing is queued.
     */
    private String queued(String kind) {
        return config.getSharedPreferences(kind, 0).getString("msg_id_not_send", "");
    }
}
