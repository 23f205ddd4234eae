package com.melvonor.appschov2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvonor.appschov2.adapters.PlaceholderAdapter;
import com.melvonor.appschov2.adapters.SummaryAdapter;
import com.melvonor.appschov2.animation.AnimatedAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.MelvoNorActivity;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.BundleHelper;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.HttpRequestTask;
import com.melvonor.appschov2.mClass.NetworkUtil;
import com.melvonor.appschov2.mClass.ValueCallback;
import com.melvonor.appschov2.util.Config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the student's summary
 */
public class SummaryFragment extends Fragment implements ValueCallback<HashMap<String, Object>> {

    // Tag for debugging
    private String tag = this.getClass().getSimpleName();
    private Config config;
    private RecyclerView recyclerView;
    private LinearLayout internetLayout;
    private ProgressBar progressBar;
    private Context context;
    private String userId;
    private View rootView;
    private Snackbar snackbar;
    private SwipeRefreshLayout swipeRefreshLayout;

    private void refreshSummary() {
        if (NetworkUtil.isConnected(rootView.getContext())) {
            if (snackbar != null) snackbar.dismiss(); // Dismiss the Snackbar
            progressBar.setVisibility(View.VISIBLE);
            HttpRequestTask fetchTask = new HttpRequestTask(this);
            try {
                // This local userId shadows the field. Only onResume() assigns the field, and the 401
                // retry in onResponse reads the field.
                String userId = FileCache.readCache(getActivity(), "user_id", false, 0);
                if (isAdded()) {
                    // A websiteUrl longer than one character selects requestCode16 and adds the
                    // campus argument; otherwise the grades URL and requestCode3 are used.
                    // ":login" becomes "/" + userId, so "grades:login" with id 42 becomes
                    // "grades/42".
                    if (config.websiteUrl.length() > 1)
                        fetchTask.execute(config.requestCode16, config.websiteUrl.replace(":login", "/" + userId), userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE, Config.readUserCampus(getContext()));
                    else
                        fetchTask.execute(config.requestCode3, config.gradesUrl.replace(":login", "/" + userId), userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE);
                }
            } catch (IOException e) {
                e.printStackTrace();
                swipeRefreshLayout.setRefreshing(false);
            }
        } else {
            if (snackbar != null) snackbar.show(); // Show that there is no Internet connection
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Views are cached for later callbacks. The spinner starts visible and the offline layout
     * hidden until onResume() decides what to show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for the Fragment
        rootView = inflater.inflate(R.layout.fragment_summary, container, false);

        // Hasa option menu
        setHasOptionsMenu(true);

        context = rootView.getContext();
        // The application object must be a Config, otherwise this cast throws.
        config = (Config) context.getApplicationContext();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarSummary);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        internetLayout = (LinearLayout) rootView.findViewById(R.id.internet_summary);
        if (internetLayout != null) {
            internetLayout.setVisibility(View.GONE);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.summary_swipe_refresh_layout);

        // Use a linear layout manager
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(mLayoutManager);

        return rootView;
    }

    /**
     * Refresh is offered only when offline, as judged when the menu is built.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // hide refresh if Internet connection is available
        boolean connectionIsUp = NetworkUtil.isConnected(rootView.getContext());
        menu.findItem(R.id.action_data_refresh).setVisible(!connectionIsUp);
    }

    /**
     * Only the two summary request codes are handled; other ids are ignored. A null output hides
     * the spinner and, when offline, shows the offline layout. Any exception, such as one from a
     * missing request_id, is printed and swallowed.
     */
    @Override
    public void onResponse(HashMap<String, Object> output) {
        progressBar.setVisibility(View.GONE);
        internetLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        try {
            if (output != null) {
                int request_id = (int) output.get("request_id");
                if (request_id == config.requestCode16 || request_id == config.requestCode3) {

                    // A 401 is treated as a possibly expired session. A fresh user info task signs in
                    // again unless one is already running, then the activity fetches the summary
                    // again with CACHE_DISABLED once that sign-in has cached the new session token.
                    // The retry uses the userId field set in onResume().
                    if (isAdded()) {
                        // if server output has error message
                        if (output.containsKey("error")) {
                            // Error, maybe session is expired
                            if (output.get("error").equals("401")) {
                                // Run task in serial executor
                                // Sign in again with a fresh user info task unless one is already running
                                if (!((MelvoNorActivity) getActivity()).getUserInfoTask().getStatus().equals(AsyncTask.Status.RUNNING)) {
                                    ((MelvoNorActivity) getActivity()).initUserInfoTask();
                                    ((MelvoNorActivity) getActivity()).getUserInfoTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, config.getRequestCode1(), config.getLoginUrl(), userId, Config.readUserPassword(getActivity()), HttpRequestTask.CACHE_DISABLED);
                                }

                                // Maybe is only session expired and data is available
                                if (config.websiteUrl.length() > 1)
                                    ((MelvoNorActivity) getActivity()).retryAfterLogin(new HttpRequestTask(this), config.requestCode16, config.websiteUrl.replace(":login", "/" + userId), userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_DISABLED, Config.readUserCampus(getContext()));
                                else
                                    ((MelvoNorActivity) getActivity()).retryAfterLogin(new HttpRequestTask(this), config.requestCode3, config.gradesUrl.replace(":login", "/" + userId), userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_DISABLED);
                            } else {
                                // Errors other than 401 show the status value followed by the
                                // http_error text, e.g. 500 and then the message.
                                Snackbar snackbar = Snackbar.make(rootView, output.get("error") + getString(R.string.http_error), Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(Color.WHITE);
                                snackbar.show(); // Don't forget to show!
                            }
                        } else {
                            //parse response
                            ArrayList<Map<String, Object>> mArray = Config.parseGrades(output);
                            SummaryAdapter mAdapter = new SummaryAdapter(context, mArray, this);

                            // Apply animations
                            AnimatedAdapter animationAdapter = new AnimatedAdapter(mAdapter);
                            animationAdapter.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
                            animationAdapter.setDuration(getResources().getInteger(R.integer.no_img));

                            // On a successful response, the swipe spinner is stopped here once
                            // parsed data replaces the adapter.
                            swipeRefreshLayout.setRefreshing(false);
                            recyclerView.setAdapter(animationAdapter);
                        }
                    }
                }
            } else {
                // check if internet connection is available
                if (NetworkUtil.isConnected(getContext())) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    internetLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The refresh action is hidden while its request runs, so it cannot be tapped twice. Offline
     * it only shows the snackbar. The request is built the same way as in refreshSummary.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_data_refresh) {
            // Don't allow multiple calls, if there is no Internet connection then...
            if (NetworkUtil.isConnected(rootView.getContext())) {
                item.setVisible(false); // hide refresh button
                if (snackbar != null) snackbar.dismiss(); // Dismiss the Snackbar
                progressBar.setVisibility(View.VISIBLE);
                HttpRequestTask fetchTask = new HttpRequestTask(this);
                try {
                    String userId = FileCache.readCache(getActivity(), "user_id", false, 0);
                    if (isAdded()) {
                        if (config.websiteUrl.length() > 1)
                            fetchTask.execute(config.requestCode16, config.websiteUrl.replace(":login", "/" + userId), userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE, Config.readUserCampus(getContext()));
                        else
                            fetchTask.execute(config.requestCode3, config.gradesUrl.replace(":login", "/" + userId), userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                if (snackbar != null) snackbar.show(); // Show that there is no Internet connection
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The object from getActivity() must be an MelvoNorActivity, or this cast throws ClassCastException.
     */
    public void selectPage(int pageIndex) {
        ((MelvoNorActivity) getActivity()).showGradesTab(pageIndex);
    }

    /**
     * Order matters here. userId is loaded before any URL is built, and the snackbar is created
     * before refreshSummary, the menu handler and onPause() use it. Online, the fetch accepts a cache up
     * to CACHE_MAX_AGE. Offline, a cached copy of any age is loaded; with no cache, the offline
     * layout replaces the spinner.
     */
    @Override
    public void onResume() {
        super.onResume();

        progressBar.getIndeterminateDrawable().setColorFilter(
                AppUtils.getColorAccent(rootView.getContext()), PorterDuff.Mode.SRC_ATOP);

        // Refresh listener
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshSummary();
            }
        });

        // Last update time
        String msg_update = "";
        long lastUpdateLong;

        try {
            userId = FileCache.readCache(getActivity(), "user_id", false, 0);
            // These URLs are built the same way as the fetch URLs below, so the timestamp and
            // isCached refer to the entry for the URL that is requested.
            if (config.websiteUrl.length() > 1)
                lastUpdateLong = FileCache.cacheLastModified(context, config.websiteUrl.replace(":login", "/" + userId), true);
            else
                lastUpdateLong = FileCache.cacheLastModified(context, config.gradesUrl.replace(":login", "/" + userId), true);

            msg_update = BundleHelper.formatLastUpdate(context, lastUpdateLong);

            // Display grid with nice animation in the meantime local data is loading
            recyclerView.setAdapter(new PlaceholderAdapter());

            // Snackbar showing no internet connection
            snackbar = Snackbar.make(getActivity().findViewById(R.id.pager_dashboard), getString(R.string.no_internet) + msg_update, Snackbar.LENGTH_INDEFINITE);
            snackbar.getView().setBackgroundColor(Color.BLACK);
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            // With LENGTH_INDEFINITE, the snackbar stays up until this action or a dismiss() call
            // dismisses it.
            snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss(); // Dismiss the Snackbar
                }
            });

            HttpRequestTask fetchTask = new HttpRequestTask(this);
            if (isAdded()) {
                if (NetworkUtil.isConnected(context)) {
                    if (config.websiteUrl.length() > 1)
                        fetchTask.execute(config.requestCode16, config.websiteUrl.replace(":login", "/" + userId), userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE, Config.readUserCampus(getContext()));
                    else
                        fetchTask.execute(config.requestCode3, config.gradesUrl.replace(":login", "/" + userId), userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE);
                } else {
                    if (config.websiteUrl.length() > 1) {
                        // If no cached data then show no internet layout
                        if (FileCache.isCached(context, config.websiteUrl.replace(":login", "/" + userId), true)) {
                            // A cached copy of any age is accepted offline, and the snackbar shows
                            // the last update time.
                            snackbar.show(); // Show that there is no Internet connection
                            fetchTask.execute(config.requestCode16, config.websiteUrl.replace(":login", "/" + userId), userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_ANY_AGE, Config.readUserCampus(getContext()));
                        } else {
                            snackbar.show();
                            internetLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    } else {
                        // If no cached data then show no internet layout
                        if (FileCache.isCached(context, config.gradesUrl.replace(":login", "/" + userId), true)) {
                            snackbar.show(); // Show that there is no Internet connection
                            fetchTask.execute(config.requestCode3, config.gradesUrl.replace(":login", "/" + userId), userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_ANY_AGE);
                        } else {
                            snackbar.show();
                            internetLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } catch (FileNotFoundException e) {
            // No stored data: show the no-connection layout
            e.printStackTrace();
            internetLayout.setVisibility(View.VISIBLE);
            // This is reached when no user id is stored. Nothing after the read ran, so no
            // placeholder, new snackbar or request exists for this pass.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The snackbar is indefinite and attached to pager_dashboard rather than rootView, so it is
     * dismissed here when this callback runs.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Dismiss if it's not necessary already (none was made when no user id was stored)
        if (snackbar != null) snackbar.dismiss();
    }
}
