package com.melvonor.appschov2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.adapters.PlaceholderAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;

import org.junit.After;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the list screen tests (news, events, feeds): wait for the list, read its rows, go offline. */
abstract class ListScreenTest extends StubServerTest {

    /**
     * Lets the picture loads of the rows finish: they run on AsyncTask's serial executor and wait
     * for this test's main looper (Glide), so one left waiting would hold up the next test's tasks.
     */
    @After
    public void letSerialTasksFinish() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
    }

    /** Waits until the fragment's list holds an answer's rows (not placeholders) and is laid out. */
    static RecyclerView shownList(Supplier<Fragment> fragment) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Fragment shown = fragment.get();
            RecyclerView list = shown == null || shown.getView() == null ? null : shown.getView().findViewById(R.id.recyclerView);
            return list != null && list.getAdapter() != null && !(list.getAdapter() instanceof PlaceholderAdapter)
                    && !list.isLayoutRequested();
        });
        return fragment.get().getView().findViewById(R.id.recyclerView);
    }

    /** Lets the list lay out again (after a search changed its adapter). */
    static void settle(RecyclerView list) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !list.isLayoutRequested();
        });
    }

    /** The text of the view with this id in each row shown. */
    static List<String> rowTexts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    /** The first row showing this text in the view with this id. */
    static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + rowTexts(list, textId));
    }

    /** Opens the public menu's screen of this drawer item, as a tap on it does. */
    static ViewMenuActivity openFromPublicMenu(int itemId) {
        ViewMenuActivity activity = Robolectric.buildActivity(ViewMenuActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(itemId));
        return activity;
    }

    /** The fragment of this class shown in the activity's frame, else null. */
    static Supplier<Fragment> shownIn(FragmentActivity activity, Class<? extends Fragment> type) {
        return () -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
            return type.isInstance(shown) ? shown : null;
        };
    }

    /** The screen the activity (or a row through the application context) started last. */
    Intent startedFrom(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started != null ? started : shadowOf(config).getNextStartedActivity();
    }

    private NetworkInfo network;

    /** Makes the device report no active network, or gives it back its network. */
    void goOffline(boolean offline) {
        ConnectivityManager connectivity = (ConnectivityManager) config.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(offline ? null : network);
    }
}
