package com.melvonor.appschov2.mActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.util.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: signing in against the stand-in server. */
public class LoginActivityTest extends StubServerTest {

    private Activity login;

    private void type(String id, String password) {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_id_input)).setText(id);
        ((TextView) login.findViewById(R.id.login_pw_input)).setText(password);
        login.findViewById(R.id.button).performClick();
    }

    private CharSequence error(int layout) {
        return ((TextInputLayout) login.findViewById(layout)).getError();
    }

    @Test
    public void rightPasswordCachesTheProfileAndOpensTheTour() throws Exception {
        Intent next = signIn("jdoe", "secret1");

        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(config.loggedIn);
        assertNotNull(Config.readSessionToken(config));
        assertEquals("paris", FileCache.readCache(config, "user_campus", false, 0));
        assertEquals("jdoe", FileCache.readCache(config, "user_id", false, 0));
    }

    @Test
    public void wrongPasswordShowsTheFieldErrors() {
        type("jdoe", "wrong");
        waitUntil(() -> error(R.id.id_layout) != null);

        assertEquals(login.getString(R.string.login_authentication_error), error(R.id.id_layout).toString());
        assertNull(shadowOf(config).getNextStartedActivity());
        assertFalse(FileCache.isCached(config, "user_id", false));
    }

    @Test
    public void emptyFieldsDoNothingAndOfflineSaysSo() {
        type("", "");
        waitUntil(() -> true);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(FileCache.isCached(config, "user_id", false));

        ConnectivityManager connectivity = (ConnectivityManager) config.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        type("jdoe", "secret1");
        waitUntil(() -> true);

        assertEquals(config.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(config).getNextStartedActivity());
        assertFalse(FileCache.isCached(config, "user_id", false));
    }
}
