/*
 * Shares one server across all test classes in the JVM and points the app's Config at it before
 * each test. Helpers drive screens the way a user would, then run the main looper in real-time
 * rounds until a condition holds, because server calls finish on other threads. Some helpers
 * change shared state: the Config URLs, the reported network and the server's data. Each has a
 * matching undo, and the two @After methods put back what a test may leave behind.
 */
package com.melvonor.appschov2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.LoginActivity;
import com.melvonor.appschov2.mActivity.MainActivity;
import com.melvonor.appschov2.mActivity.MelvoNorActivity;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;
import com.melvonor.appschov2.mActivity.ViewPagerActivity;
import com.melvonor.appschov2.mClass.MyGcmListenerService;
import com.melvonor.appschov2.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the stand-in server in stubs/server: the server is
 * started once, and before each test the app's URL settings (Config) are pointed at it. Also the
 * helpers the tests share: waiting, signing in, starting the app, opening screens, reading them,
 * going offline, pushing a message and reading what the app posted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {

    /**
     * Static so it is started once and reused by every later test, with the same data those tests
     * may change.
     */
    protected static StubServer server;

    protected Config config;

    @Before
    public void pointAppAtStubServer() {
        if (server == null) {
            server = StubServer.start();
        }
        // The application object is the app's Config, so the cast gives access to its URL settings
        // and its started-activity record.
        config = (Config) RuntimeEnvironment.getApplication();
        server.pointAppAt(config);
    }

    /**
     * Lets the tasks left on AsyncTask's serial executor finish (picture loads of list rows wait
     * for this test's main looper through Glide), so none holds up the next test's tasks.
     */
    @After
    public void letSerialTasksFinish() {
        AtomicBoolean done = new AtomicBoolean();
        // The executor runs tasks one at a time in order, so when this marker task runs, every
        // task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
    }

    /** Runs the main looper until the condition holds: background tasks run on their own threads. */
    public static void waitUntil(BooleanSupplier condition) {
        // Each wait is limited to 15 seconds of real time, after which the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Runs what is due on the main looper now. The sleep then gives background threads
            // time to post more work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One last pass runs anything the final background step posted after the condition turned
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like waitUntil, but moves the clock too, so layout passes and delayed posts run. */
    public static void settleUntil(BooleanSupplier condition) {
        waitUntil(() -> {
            // Moves the clock 100 ms each round before checking, so delayed posts and layout
            // passes come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Types the id and password into a new sign-in screen and taps its button; returns the screen. */
    protected static LoginActivity submitSignInForm(String user, String password) {
        // setup() takes the screen through create, start and resume, so its views exist before
        // they are filled in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_id_input)).setText(user);
        ((TextView) login.findViewById(R.id.login_pw_input)).setText(password);
        login.findViewById(R.id.button).performClick();
        return login;
    }

    /** Signs in through the sign-in screen, as a user would; returns the screen it opened. */
    protected Intent signIn(String user, String password) {
        submitSignInForm(user, password);
        // Peek leaves the start in place, and the get below then takes it, so the next read sees
        // only later starts.
        waitUntil(() -> shadowOf(config).peekNextStartedActivity() != null);
        return shadowOf(config).getNextStartedActivity();
    }

    /** The location question MainActivity asked in the last startAndFollowRouting, else null. */
    protected ShadowActivity.PermissionsRequest locationQuestion;

    /**
     * Starts MainActivity with the intent, answers the location question it asks (granted or
     * denied), lets the splash route after its delay; returns the screen it opened.
     */
    protected Intent startAndFollowRouting(Intent launch, boolean grantLocation) {
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent[] next = new Intent[1];
        // Reset so that a question from an earlier call is not taken as answered in this one.
        locationQuestion = null;
        settleUntil(() -> {
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            // Only the first question is answered, once per call. Later checks in the loop see
            // locationQuestion set and skip it.
            if (locationQuestion == null && asked != null) {
                locationQuestion = asked;
                if (grantLocation) {
                    // Granting at the app level, before the result callback, makes later
                    // permission checks agree with the answer given.
                    shadowOf(config).grantPermissions(asked.requestedPermissions);
                }
                main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[]{grantLocation ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            }
            // Each read takes one recorded start. Starts with no component, such as implicit
            // intents, are passed over and the wait goes on.
            Intent started = shadowOf(config).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                next[0] = started;
            }
            return next[0] != null;
        });
        return next[0];
    }

    /** Taps the item of the activity's drawer (public menu or signed-in home). */
    protected static void tapDrawerItem(Activity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        // An always-true condition just runs the main looper once, so the work the tap queued gets
        // done.
        waitUntil(() -> true);
    }

    /** Opens the public menu on the screen of this drawer item. */
    protected static ViewMenuActivity openFromPublicMenu(int itemId) {
        ViewMenuActivity menu = Robolectric.buildActivity(ViewMenuActivity.class).setup().get();
        tapDrawerItem(menu, itemId);
        return menu;
    }

    /** Opens the public pager and taps this bottom-bar tab. */
    protected static ViewPagerActivity openPublicPagerTab(int tabId) {
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        pager.findViewById(tabId).performClick();
        return pager;
    }

    /** Opens the signed-in home (sign in first). */
    protected static MelvoNorActivity openSignedInHome() {
        return Robolectric.buildActivity(MelvoNorActivity.class).setup().get();
    }

    /** Opens the signed-in home on the section of this drawer item (sign in first). */
    protected static MelvoNorActivity openSignedInSection(int itemId) {
        MelvoNorActivity home = openSignedInHome();
        tapDrawerItem(home, itemId);
        return home;
    }

    /** The fragment the activity shows in its main frame. */
    public static Fragment shownScreen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A null, invisible or gone view yields an empty list with nothing from beneath it. Empty
        // text views are skipped, and the order is depth-first.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** Measures and lays out the view at exactly this size (a list then binds the rows that fit). */
    public static void measureAndLayOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * Scrolls the list a little at a time down (direction 1) or up (-1) to its end, and checks
     * every row shown after each step: rows bound again for other items must show their own.
     */
    public static void scrollThrough(RecyclerView list, int direction, Consumer<View> checkRow) {
        do {
            // The list moves 100 pixels per step, then waits until its layout request has been
            // served so that rows rebound for new items show them.
            list.scrollBy(0, 100 * direction);
            // The rows are checked after every step, including the first. The loop stops only once
            // the list can no longer scroll that way, so rows at the far end are checked too.
            settleUntil(() -> !list.isLayoutRequested());
            for (int i = 0; i < list.getChildCount(); i++) {
                checkRow.accept(list.getChildAt(i));
            }
        } while (list.canScrollVertically(direction));
    }

    /** The public screen's login item opens sign-in, and back asks before leaving. */
    protected static void assertLoginItemOpensSignInAndBackAsksBeforeLeaving(Activity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_login));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onBackPressed();
        // Back must leave the activity open and show a dialog whose message is the leaving string.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.leaving),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Saved only on the first goOffline, so a second call does not overwrite the real network with
     * null.
     */
    private NetworkInfo networkBeforeGoingOffline;

    /** Makes the device report no active network (what NetworkUtil reads). */
    protected void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) config.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkBeforeGoingOffline == null) {
            networkBeforeGoingOffline = connectivity.getActiveNetworkInfo();
        }
        // With no active network, NetworkUtil reports not connected for every check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** Gives the device back the network it had before goOffline. */
    protected void goBackOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) config.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Meant for after goOffline: without one, the saved network is null and the device stays
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(networkBeforeGoingOffline);
    }

    /**
     * Delivers a push message as the messaging service does: payload
     * [{"Title": title, "Content": content, "Lang": "en" moreFields}] (moreFields: "" or ,"Choices":[...]).
     */
    protected static void deliverPushMessage(int id, String type, String title, String content, String moreFields) {
        // The title and content go into the JSON without escaping, so they must hold no quote or
        // backslash. Example: moreFields ,"Choices":["Yes"] ends the object with
        // "Lang":"en","Choices":["Yes"]}].
        Intent message = new Intent().putExtra("from", "/topics/android-cd-").putExtra("id", String.valueOf(id))
                .putExtra("type", type).putExtra("payload", "[{\"Title\":\"" + title + "\",\"Content\":\"" + content
                        + "\",\"Lang\":\"en\"" + moreFields + "}]");
        // Creates the service and hands it the message as one start command, the way the system
        // would deliver it.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        waitUntil(() -> true);
    }

    /** Whether the server holds a "receipt" of that message whose type, or a "response" whose body, contains the text. */
    protected static boolean postedToServer(String kind, int id, String text) {
        for (JsonObject item : server.stored(kind)) {
            // A receipt is matched on its type field and anything else on its body field, in JSON
            // form with quotes. A plain substring of the value still matches, as in "type":"news"
            // containing news.
            if (item.get("id").getAsInt() == id && item.get(kind.equals("receipt") ? "type" : "body").toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The URLs in force before refuseReceiptsAndAnswers, or null when this test never moved them.
     */
    private String receiptUrl;
    private String apiBaseUrl;

    /** Moves the paths of receipts and answers (Config) where the server serves nothing: each post gets 404. */
    protected void refuseReceiptsAndAnswers() {
        // Config's URLs are static and outlive the test, so the old values are kept here for
        // acceptReceiptsAndAnswersAgain to put back.
        receiptUrl = Config.receiptUrl;
        apiBaseUrl = Config.apiBaseUrl;
        Config.receiptUrl = server.base() + "/moved/receipt/";
        Config.apiBaseUrl = server.base() + "/moved/";
    }

    @After
    public void acceptReceiptsAndAnswersAgain() {
        // Restores only when this test moved them, since a new test instance starts with these
        // fields null.
        if (receiptUrl != null) {
            Config.receiptUrl = receiptUrl;
            Config.apiBaseUrl = apiBaseUrl;
        }
    }

    /** Starts a refresh of this layout as a pull does: the spinner turns and the layout's listener is called. */
    protected static void pullToRefresh(SwipeRefreshLayout swipe) {
        swipe.setRefreshing(true);
        // setRefreshing alone does not call the refresh listener, so the listener is read from
        // SwipeRefreshLayout's private field and called directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }
}
