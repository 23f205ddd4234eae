/*
 * Drives the sign-in screen through the inherited StubServerTest helpers and checks three
 * outcomes. A correct password routes to OnBoardingActivity with the session token and profile
 * fields cached. A wrong password puts an error on the identifier field and caches nothing. Empty
 * fields, and a valid sign-in while offline, start no activity and store no profile. Every result
 * is read back through the shared config context, FileCache and Robolectric's shadows.
 */
package com.melvonor.appschov2.mActivity;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.util.Config;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: signing in against the stand-in server. */
public class LoginActivityTest extends StubServerTest {

    /**
     * Reads the error text of the TextInputLayout with the given id. Null means no error is shown,
     * which is what the wrong-password test polls for.
     */
    private static CharSequence error(Activity login, int layout) {
        return ((TextInputLayout) login.findViewById(layout)).getError();
    }

    @Test
    public void rightPasswordCachesTheProfileAndOpensTheTour() throws Exception {
        Intent next = signIn("jdoe", "secret1");

        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(config.loggedIn);
        // Only a non-null token is required, because the token's value comes from the server.
        assertNotNull(Config.readSessionToken(config));
        assertEquals("paris", FileCache.readCache(config, "user_campus", false, 0));
        assertEquals("jdoe", FileCache.readCache(config, "user_id", false, 0));
    }

    @Test
    public void wrongPasswordShowsTheFieldErrors() {
        Activity login = submitSignInForm("jdoe", "wrong");
        // The error is set only after the server answers, so the test waits for it rather than
        // asserting right after submitting.
        waitUntil(() -> error(login, R.id.id_layout) != null);

        assertEquals(login.getString(R.string.login_authentication_error), error(login, R.id.id_layout).toString());
        assertNull(shadowOf(config).getNextStartedActivity());
        assertFalse(FileCache.isCached(config, "user_id", false));
    }

    @Test
    public void emptyFieldsDoNothingAndOfflineSaysSo() {
        submitSignInForm("", "");
        waitUntil(() -> true);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(FileCache.isCached(config, "user_id", false));

        // The offline attempt reuses the credentials that succeed in the first test, so the
        // network is the only thing that differs.
        goOffline();
        submitSignInForm("jdoe", "secret1");
        waitUntil(() -> true);

        // Offline, the only feedback is the no-internet toast; no activity starts and nothing is
        // cached.
        assertEquals(config.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(config).getNextStartedActivity());
        assertFalse(FileCache.isCached(config, "user_id", false));
    }
}
