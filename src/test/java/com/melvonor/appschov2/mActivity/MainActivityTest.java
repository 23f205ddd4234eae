package com.melvonor.appschov2.mActivity;

import android.app.AlarmManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.BackgroundPuller;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start screen routes after the ping, the location question and its delay. */
public class MainActivityTest extends StubServerTest {

    private ShadowActivity.PermissionsRequest asked;

    /** Starts MainActivity with the intent, denies the location it asks for, returns the screen it opened. */
    private Intent start(Intent launch) {
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent[] next = new Intent[1];
        asked = null;
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (asked == null && shadowOf(main).getLastRequestedPermission() != null) {
                asked = shadowOf(main).getLastRequestedPermission();
                main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_DENIED});
            }
            Intent started = shadowOf(config).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                next[0] = started;
            }
            return next[0] != null;
        });
        return next[0];
    }

    @Test
    public void routesToSignInWhenThereIsNoPublicArea() {
        config.publicAccessEnabled = false;

        Intent next = start(new Intent(config, MainActivity.class));

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(asked);
    }

    @Test
    public void routesToThePublicPagerOrMenuWithThePushExtras() {
        Intent push = new Intent(config, MainActivity.class).putExtra("gcm", "message");
        Intent next = start(push);
        assertEquals(ViewPagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("message", next.getStringExtra("gcm"));

        config.publicPagerEnabled = false;
        next = start(push);
        assertEquals(ViewMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("message", next.getStringExtra("gcm"));
    }

    @Test
    public void routesToTheSignedInHomeWithThePendingChangeAndStartsThePuller() {
        signIn("jdoe", "secret1");
        shadowOf(config).clearNextStartedActivities();
        config.getSharedPreferences("notif", Context.MODE_PRIVATE).edit()
                .putString("notif_grade_change", "[{\"type\":4,\"summary\":\"Algorithms\"}]").apply();

        Intent next = start(new Intent(config, MainActivity.class));

        assertEquals(MelvoNorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.id.private_grades,
                config.getSharedPreferences("my_pref", Context.MODE_PRIVATE).getInt("selected", 0));
        AlarmManager alarms = (AlarmManager) config.getSystemService(Context.ALARM_SERVICE);
        assertEquals(BackgroundPuller.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm()
                .operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void forwardsAPushOnPlanningToTheSignedInHome() {
        signIn("jdoe", "secret1");
        shadowOf(config).clearNextStartedActivities();

        Intent next = start(new Intent(config, MainActivity.class)
                .putExtra("notification", "[{\"type\":\"1\",\"summary\":\"Networks\"}]"));

        assertEquals(MelvoNorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("[{\"type\":\"1\",\"summary\":\"Networks\"}]", next.getStringExtra("notification"));
        assertEquals(R.id.private_planning,
                config.getSharedPreferences("my_pref", Context.MODE_PRIVATE).getInt("selected", 0));
    }
}
