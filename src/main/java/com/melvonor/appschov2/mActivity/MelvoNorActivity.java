/*
 * Hosts the signed-in area. onCreate binds the drawer, header and grades pager, chooses the first
 * section from saved state, notification extras or preferences, and asks for the grades to fill
 * the header's ECTS summary. showSection switches between fragments in the frame and the grades
 * pager, the one section built from a network answer. onResponse is the single callback for
 * sign-in and grades answers. A 401 on grades starts a sign-in; its answer caches the new session,
 * then resends the grades and the requests queued through retryAfterLogin.
 */
package com.melvonor.appschov2.mActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melvonor.appschov2.fragments.DashboardFragment;
import com.melvonor.appschov2.fragments.FacebookFragment;
import com.melvonor.appschov2.fragments.NewsFragment2;
import com.melvonor.appschov2.fragments.NotificationDialogFragment;
import com.melvonor.appschov2.fragments.PlanningFragment;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.BundleHelper;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.HttpRequestTask;
import com.melvonor.appschov2.mClass.NetworkUtil;
import com.melvonor.appschov2.mClass.ValueCallback;
import com.melvonor.appschov2.util.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Signed-in home: a drawer with the private sections (dashboard, planning, grades, news,
 * associations), the profile and the ECTS summary in the drawer header, and the sign-in task that
 * the fragments run again when their session has expired (401).
 * The section shown is the menu id stored under "selected" in the "my_pref" preferences
 * (MainActivity writes it from pending notifications), else the dashboard.
 *
 * activity_melvonor.xml
 */
public class MelvoNorActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        ValueCallback<HashMap<String, Object>> {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TabLayout tabLayout;
    /**
     * Shown in place of the frame for the grades section; its tabs come from the grades answer.
     */
    private ViewPager gradesPager;
    /**
     * Container of every section except the grades.
     */
    private View frameView;
    /**
     * Drawer header: the profile from the cached user_info, plus the ECTS summary from each grades
     * answer.
     */
    private View headerView;
    private String tag = getClass().getSimpleName();
    private Config config;

    /**
     * Menu id of the section shown, -1 before the first one.
     */
    private int currentSection = -1;

    /**
     * Tab shown when the grades answer arrives (showGradesTab sets it).
     */
    private int gradesTab = 0;

    /**
     * Set when the grades request got a 401: it is sent again once the new session is cached.
     */
    private boolean gradesAfterLogin = false;

    /**
     * Sign-in request that renews the session token; its answer comes back to onResponse.
     */
    private HttpRequestTask userInfoTask;

    /**
     * Requests of the fragments that met a 401, with their HttpRequestTask parameters: sent once the
     * new session is cached.
     */
    private final LinkedHashMap<HttpRequestTask, Object[]> retriesAfterLogin = new LinkedHashMap<>();

    /**
     * onResponse checks this shared task's status before starting a sign-in, so it does not start
     * a second one while this one runs.
     */
    public HttpRequestTask getUserInfoTask() {
        return userInfoTask;
    }

    /**
     * An AsyncTask runs once: callers make a fresh one before executing it again.
     */
    public void initUserInfoTask() {
        // Its answer always reaches this activity's onResponse, whoever executes it.
        userInfoTask = new HttpRequestTask(this);
    }

    /**
     * Sends the request again once the sign-in that its 401 started has cached the new session: the
     * token (params[3]) read now is still the expired one, so it is read again then.
     */
    public void retryAfterLogin(HttpRequestTask task, Object... params) {
        // Keyed by task, so queuing the same task twice keeps only the latest parameters;
        // insertion order is the resend order. A failed sign-in leaves the entries queued until a
        // later sign-in succeeds.
        retriesAfterLogin.put(task, params);
    }

    /**
     * Opens the grades on the tab of that position (the summary's rows are in the tabs' order).
     */
    public void showGradesTab(int position) {
        // Stored first so that, if the section has to be opened, the later grades answer builds
        // the tabs on this position.
        gradesTab = position;
        // Already on the grades, the tabs exist, so only the pager moves.
        if (currentSection == R.id.private_grades) {
            gradesPager.setCurrentItem(position);
        } else {
            showSection(R.id.private_grades);
        }
    }

    public void showPlanningScreen() {
        showSection(R.id.private_planning);
    }

    /**
     * Asks for the grades with the session token, as SummaryFragment does. The answer fills the
     * header's ECTS summary and, on the grades section, the tabs.
     */
    private void requestGrades(int cacheMode) {
        try {
            // Without a cached user_id the read throws, and no request is sent.
            String userId = FileCache.readCache(this, "user_id", false, 0);
            HttpRequestTask gradesTask = new HttpRequestTask(this);
            // A websiteUrl longer than one character selects requestCode16 and adds the user's
            // campus as an extra parameter. Otherwise gradesUrl with requestCode3 is used. In both
            // cases ":login" becomes "/" plus the user id, so an id of 42 turns ":login" into
            // "/42".
            if (config.websiteUrl.length() > 1)
                gradesTask.execute(config.requestCode16, config.websiteUrl.replace(":login", "/" + userId), userId, Config.readSessionToken(this), cacheMode, Config.readUserCampus(this));
            else
                gradesTask.execute(config.requestCode3, config.gradesUrl.replace(":login", "/" + userId), userId, Config.readSessionToken(this), cacheMode);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one section. The grades are the pager over the frame; every other section is a
     * fragment in the frame. Any id without its own case shows the dashboard.
     */
    private void showSection(int sectionId) {
        // Re-selecting the shown section does nothing, so it is neither rebuilt nor requested
        // again.
        if (sectionId == currentSection) {
            return;
        }
        currentSection = sectionId;
        // Hidden on every switch, grades included; the grades tabs are built only when the answer
        // arrives.
        tabLayout.setVisibility(View.GONE);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (sectionId == R.id.private_grades) {
            // The frame's fragment is removed rather than hidden while the pager shows. The
            // transaction is committed even when there was nothing to remove.
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.frame);
            if (shown != null) {
                transaction.remove(shown);
            }
            transaction.commit();
            frameView.setVisibility(View.GONE);
            gradesPager.setVisibility(View.VISIBLE);
            setTitle(R.string.private_grades);
            navigationView.getMenu().findItem(R.id.private_grades).setChecked(true);
            // Connected, a cache up to CACHE_MAX_AGE is accepted; offline, any cached copy is. The
            // answer builds the tabs only if this section is still current by then.
            requestGrades(NetworkUtil.isConnected(this) ? HttpRequestTask.CACHE_MAX_AGE : HttpRequestTask.CACHE_ANY_AGE);
            return;
        }

        gradesPager.setVisibility(View.GONE);
        frameView.setVisibility(View.VISIBLE);
        switch (sectionId) {
            case R.id.private_planning:
                transaction.replace(R.id.frame, new PlanningFragment());
                setTitle(R.string.private_planning);
                break;
            case R.id.private_news:
                transaction.replace(R.id.frame, new NewsFragment2());
                setTitle(R.string.private_news);
                break;
            case R.id.private_associations:
                transaction.replace(R.id.frame, new FacebookFragment());
                setTitle(R.string.private_associations);
                break;
            default:
                // An unknown id is recorded as the dashboard, so the checked menu item and the
                // saved section match what is shown.
                currentSection = R.id.private_dashboard;
                transaction.replace(R.id.frame, new DashboardFragment());
                setTitle(R.string.private_dashboard);
                break;
        }
        transaction.commit();
        navigationView.getMenu().findItem(currentSection).setChecked(true);
    }

    /**
     * A notification of BackgroundPuller names the planning (types 1 and 2) or the grades (3 and
     * 4), stored as MainActivity stores it.
     */
    private void readNotificationExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("notification")) {
            try {
                JSONArray json = new JSONArray(extras.getString("notification"));
                SharedPreferences.Editor editor = getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit();
                // Only the first entry's type counts; any value other than "1" or "2" selects the
                // grades.
                if (json.getJSONObject(0).getString("type").equals("1") || json.getJSONObject(0).getString("type").equals("2")) {
                    editor.putInt("selected", R.id.private_planning);
                } else {
                    editor.putInt("selected", R.id.private_grades);
                }
                // Written before showSelectedSection reads it, on the same start or new intent.
                editor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A message of MyGcmListenerService (its payload under "gcm") opens in its dialog, as on the
     * public screens: simple, multiplechoice and openquestion are the dialog's types 0, 1 and 2.
     * It is then no longer pending.
     */
    private void showPushedMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("gcm")) {
            try {
                JSONArray json = new JSONArray(extras.getString("gcm"));
                int id = json.getJSONObject(0).getInt("id");
                // indexOf gives the dialog type; for example, "openquestion" gives 2. An unknown
                // type gives -1 and shows no dialog, but the id above is still removed.
                int type = Arrays.asList("simple", "multiplechoice", "openquestion").indexOf(json.getJSONObject(0).getString("type"));
                AppUtils.removeMessageId(this, id);
                if (type >= 0) {
                    NotificationDialogFragment dialog = new NotificationDialogFragment();
                    dialog.setArguments(BundleHelper.buildBundle(json.getJSONObject(0).getString("title"), id, json.toString(), type, 0, false));
                    dialog.show(getSupportFragmentManager(), "tag");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the section "selected" names; the pending notifications it came from are then seen, so
     * the next start opens the dashboard. With nothing selected, the section shown stays, or the
     * dashboard opens at start.
     */
    private void showSelectedSection() {
        SharedPreferences prefs = getSharedPreferences("my_pref", Context.MODE_PRIVATE);
        // 0 means nothing is selected. The value is reset to 0 before the section opens, so each
        // selection is used once.
        int selected = prefs.getInt("selected", 0);
        if (selected != 0) {
            prefs.edit().putInt("selected", 0).apply();
            getSharedPreferences("notif", Context.MODE_PRIVATE).edit().clear().apply();
            showSection(selected);
        } else if (currentSection == -1) {
            showSection(R.id.private_dashboard);
        }
    }

    /**
     * Sign-out: the cached files go (user_id, user_key, user_info, the sign-in answer and the
     * fetched data), as LoginActivity clears them, then the sign-in screen opens.
     */
    private void signOut() {
        // Every file directly in the cache directory is deleted, not only the named ones; a failed
        // delete is only logged. listFiles returns null when the directory cannot be listed.
        File[] files = getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Log.i(tag, "File delete = false");
                }
            }
        }
        // Marks the app as signed out before leaving the signed-in area.
        config.loggedIn = false;

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // CLEAR_TOP removes activities above an existing sign-in screen, and finish removes this
        // one, so back does not return to the signed-in area.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The sign-in answer (request code 1) is the new session: HttpRequestTask caches it under the
     * login URL, where Config.readSessionToken reads the token, once this callback has run; the
     * grades and the fragments' requests asked again from here need it sooner, so it is cached here
     * first. user_info is
     * updated as the sign-in wrote it. The grades answers fill the header and the grades tabs.
     */
    @Override
    public void onResponse(HashMap<String, Object> result) {
        try {
            if (result != null) {
                int requestId = (int) result.get("request_id");
                if (requestId == config.getRequestCode1()) {
                    // A failed sign-in changes nothing. The queued retries and gradesAfterLogin
                    // stay, so the next successful sign-in resends them.
                    if (!result.containsKey("error")) {
                        FileCache.writeCache(this, "user_info", false, (String) result.get("body"));
                        FileCache.writeCache(this, config.getLoginUrl(), true, (String) result.get("body"));
                        for (Map.Entry<HttpRequestTask, Object[]> retry : retriesAfterLogin.entrySet()) {
                            retry.getValue()[3] = Config.readSessionToken(this);
                            // Resent one after another on the serial executor, in the order they
                            // were queued.
                            retry.getKey().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, retry.getValue());
                        }
                        // Cleared so that each queued request is resent only once.
                        retriesAfterLogin.clear();
                        if (gradesAfterLogin) {
                            gradesAfterLogin = false;
                            // CACHE_DISABLED makes the resent grades request skip the cache.
                            requestGrades(HttpRequestTask.CACHE_DISABLED);
                        }
                    }
                } else if (requestId == config.requestCode16 || requestId == config.requestCode3) {
                    if (result.containsKey("error")) {
                        // Session expired: sign in again (unless a fragment already does), then ask again
                        if (result.get("error").equals("401")) {
                            gradesAfterLogin = true;
                            // A task that is not running (pending or finished) is replaced by a
                            // fresh one before executing, since an AsyncTask runs once. A running
                            // sign-in's answer still resends the grades through gradesAfterLogin.
                            if (!userInfoTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                                initUserInfoTask();
                                // If user_id is not cached, the read throws FileNotFoundException,
                                // an IOException caught below, and no sign-in starts.
                                userInfoTask.execute(config.getRequestCode1(), config.getLoginUrl(),
                                        FileCache.readCache(this, "user_id", false, 0), Config.readUserPassword(this), HttpRequestTask.CACHE_DISABLED);
                            }
                        }
                    } else {
                        // Every grades answer refreshes the header. The tabs are built only while
                        // the grades section is shown, opening on gradesTab.
                        Config.bindEctsSummary(headerView, result);
                        if (currentSection == R.id.private_grades) {
                            Config.setupGradesTabs(this, result, getSupportFragmentManager(), gradesTab);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_melvonor);

        config = (Config) getApplicationContext();
        // Created here so onResponse can check its status even before any fragment starts a
        // sign-in.
        initUserInfoTask();

        // Initializing Toolbar and setting it as the actionbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tabLayout = (TabLayout) findViewById(R.id.table_layout);
        gradesPager = (ViewPager) findViewById(R.id.pager_grades);
        frameView = findViewById(R.id.frame);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        headerView = navigationView.getHeaderView(0);

        // The drawer toggle hides the soft keyboard when the drawer opens (the news search)
        final ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                try {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    // With no focused view, getCurrentFocus returns null and the call throws; the
                    // catch lets the drawer open anyway.
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        // Header: the profile cached at sign-in
        try {
            HashMap<String, Object> userInfo = new HashMap<>();
            // The cached profile is wrapped as a "body" entry, the same shape as a network answer,
            // which is what Config.bindUserProfile reads.
            userInfo.put("body", FileCache.readCache(this, "user_info", false, 0));
            Config.bindUserProfile(headerView, userInfo);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (savedInstanceState != null) {
            // The frame's fragment is restored by the fragment manager; the grades pager is not
            int section = savedInstanceState.getInt("section", -1);
            gradesTab = savedInstanceState.getInt("grades_tab", 0);
            if (section == R.id.private_grades) {
                // For grades, showSection runs in full: the pager is shown and the request sent.
                // Other sections only get their id back, so showSection does not add a second
                // fragment to the frame.
                showSection(section);
            } else {
                currentSection = section;
            }
        } else {
            // The extras are stored before showSelectedSection reads them. The pushed-message
            // dialog comes last, so it opens above the section.
            readNotificationExtras(getIntent());
            showSelectedSection();
            showPushedMessage(getIntent());
        }

        // The grades answer also fills the header's ECTS summary
        if (currentSection != R.id.private_grades) {
            // When the grades are current, showSection has already sent this request.
            requestGrades(NetworkUtil.isConnected(this) ? HttpRequestTask.CACHE_MAX_AGE : HttpRequestTask.CACHE_ANY_AGE);
        }
    }

    /**
     * Single top: a notification opened while the home is shown names its section or its message here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the new intent from now on.
        setIntent(intent);
        readNotificationExtras(intent);
        showSelectedSection();
        showPushedMessage(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // The drawer closes after the selection has been handled
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawerLayout.closeDrawers();
            }
        }, 350);

        showSection(menuItem.getItemId());
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a closed drawer lets the activity handle back.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; the fragments show their own items of it (refresh, calendar)
        getMenuInflater().inflate(R.menu.menu_private, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            signOut();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, where only the grades section is rebuilt from it.
        outState.putInt("section", currentSection);
        outState.putInt("grades_tab", gradesTab);
    }
}
