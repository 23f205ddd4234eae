package com.melvonor.appschov2;

import android.os.Looper;

import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.util.Config;

import org.junit.Before;
import org.junit.runner.RunWith;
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

    /** Caches a signed-in profile as LoginActivity does after a successful sign-in. */
    protected void signIn(String user, String password) throws Exception {
        // filled in once the sign-in test exists
        FileCache.writeCache(config, "user_id", false, user);
        FileCache.writeCache(config, "user_key", false, password);
    }
}
