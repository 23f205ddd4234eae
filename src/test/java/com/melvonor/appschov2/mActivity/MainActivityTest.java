/*
 * Starts MainActivity with different settings, extras and stored preferences, and checks which
 * screen it routes to through startAndFollowRouting. Without a public area an unsigned user goes
 * to sign-in. Otherwise publicPagerEnabled chooses between the public pager and the menu. For a
 * signed-in user, the pushed or pending notification type decides which drawer item is stored as
 * selected in my_pref. The last test also checks that routing schedules an alarm whose
 * PendingIntent targets BackgroundPuller.
 */
package com.melvonor.appschov2.mActivity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.BackgroundPuller;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start screen routes after the ping, the location question (denied here) and its delay. */
public class MainActivityTest extends StubServerTest {

    @Test
    public void routesToSignInWhenThereIsNoPublicArea() {
        // With public access off, an unsigned user has nowhere to go but sign-in.
        config.publicAccessEnabled = false;

        Intent next = startAndFollowRouting(new Intent(config, MainActivity.class), false);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The location question was still asked on the way, even though routing ended at sign-in.
        assertNotNull(locationQuestion);
    }

    @Test
    public void routesToThePublicPagerOrMenuWithThePushExtras() {
        // The same push intent is used for both routes, to show that the gcm extra is forwarded
        // whichever public screen is chosen.
        Intent push = new Intent(config, MainActivity.class).putExtra("gcm", "message");
        Intent next = startAndFollowRouting(push, false);
        assertEquals(ViewPagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("message", next.getStringExtra("gcm"));

        // The first route reached the pager with the default settings; turning the pager off
        // switches the route to the menu.
        config.publicPagerEnabled = false;
        next = startAndFollowRouting(push, false);
        assertEquals(ViewMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("message", next.getStringExtra("gcm"));
    }

    @Test
    public void routesToTheSignedInHomeOnAPushedOrPendingChangeAndStartsThePuller() {
        signIn("jdoe", "secret1");
        // Empties the started-activity queue that signIn filled, so the next check sees only what
        // MainActivity starts.
        shadowOf(config).clearNextStartedActivities();

        // a push on planning is forwarded, and preselects planning
        Intent next = startAndFollowRouting(new Intent(config, MainActivity.class)
                .putExtra("notification", "[{\"type\":\"1\",\"summary\":\"Networks\"}]"), false);
        assertEquals(MelvoNorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("[{\"type\":\"1\",\"summary\":\"Networks\"}]", next.getStringExtra("notification"));
        // Notification type "1" selects the planning item. The selection is read back from
        // my_pref, where 0 means nothing was selected.
        assertEquals(R.id.private_planning,
                config.getSharedPreferences("my_pref", Context.MODE_PRIVATE).getInt("selected", 0));

        // a pending grade change preselects grades
        config.getSharedPreferences("notif", Context.MODE_PRIVATE).edit()
                .putString("notif_grade_change", "[{\"type\":4,\"summary\":\"Algorithms\"}]").apply();
        // This start carries no extra, so the grade change comes only from the notif preference
        // written above, and type 4 selects grades.
        next = startAndFollowRouting(new Intent(config, MainActivity.class), false);
        assertEquals(MelvoNorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.id.private_grades,
                config.getSharedPreferences("my_pref", Context.MODE_PRIVATE).getInt("selected", 0));

        // Follows the scheduled alarm's PendingIntent back to its saved intent, to check that
        // routing a signed-in user schedules the puller.
        AlarmManager alarms = (AlarmManager) config.getSystemService(Context.ALARM_SERVICE);
        assertEquals(BackgroundPuller.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm()
                .operation).getSavedIntent().getComponent().getClassName());
    }
}
