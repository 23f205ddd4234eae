package com.melvonor.appschov2;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.LoginActivity;
import com.melvonor.appschov2.util.Config;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the stand-in server in stubs/server: the server is
 * started once, and before each test the app's URL settings (Config) are pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {

    protected static StubServer server;

    protected Config config;

    @Before
    public void pointAppAtStubServer() {
        if (server == null) {
            server = StubServer.start();
        }
        config = (Config) RuntimeEnvironment.getApplication();
        server.pointAppAt(config);
    }

    /** Runs the main looper until the condition holds: background tasks run on their own threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the sign-in screen, as a user would; returns the screen it opened. */
    protected Intent signIn(String user, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_id_input)).setText(user);
        ((TextView) login.findViewById(R.id.login_pw_input)).setText(password);
        login.findViewById(R.id.button).performClick();
        waitUntil(() -> shadowOf(config).peekNextStartedActivity() != null);
        return shadowOf(config).getNextStartedActivity();
    }
}
