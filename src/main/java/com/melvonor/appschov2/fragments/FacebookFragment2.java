/*
 * Shows a feed fetched over HTTP as an animated list or grid, from one of two sources chosen by
 * the tab argument. onCreateView fixes the request id, URL and layout manager. onResume builds the
 * offline snackbar, shows placeholders and sends the first request, and onResponse parses a JSON
 * object body into a FacebookAdapter. Menu refresh and swipe refresh send the same request again,
 * and each first reads the stored user id and session token. requestId and feedUrl are shared by
 * every request and by the response check.
 */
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
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvonor.appschov2.adapters.FacebookAdapter;
import com.melvonor.appschov2.adapters.PlaceholderAdapter;
import com.melvonor.appschov2.animation.AnimatedAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.BundleHelper;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.HttpRequestTask;
import com.melvonor.appschov2.mClass.NetworkUtil;
import com.melvonor.appschov2.mClass.ValueCallback;
import com.melvonor.appschov2.util.Config;

import java.io.FileNotFoundException;
import java.util.HashMap;

import org.json.JSONObject;

public class FacebookFragment2 extends Fragment implements ValueCallback<HashMap<String, Object>> {

    private String tag = getClass().getSimpleName();

    private Config config;
    /**
     * Set once in onCreateView; onResponse ignores replies whose request_id differs.
     */
    private int requestId;
    /**
     * Both the request target and the cache key for the last-modified time and the offline cache
     * check.
     */
    private String feedUrl;
    private Context context;
    private View rootView;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout internetLayout;
    /**
     * Created in onResume; both refresh handlers call it, so they rely on onResume having run
     * first.
     */
    private Snackbar offlineSnackbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_facebook, container, false);
        setHasOptionsMenu(true);
        context = rootView.getContext();
        config = (Config) context.getApplicationContext();

        // With no arguments, tab stays null and the campus source is used.
        String tab = null;
        if (this.getArguments() != null) {
            tab = this.getArguments().getString("tab");
        }

        // null and "campus" both give requestCode10 and facebookUrl. "school" gives requestCode101
        // and facebookSchoolUrl. Any other value leaves requestId at 0 and feedUrl at null.
        if (tab == null) {
            requestId = config.requestCode10;
            feedUrl = config.facebookUrl;

        } else if (tab.equals("campus")) {
            requestId = config.requestCode10;
            feedUrl = config.facebookUrl;

        } else if (tab.equals("school")) {
            requestId = config.requestCode101;
            feedUrl = config.facebookSchoolUrl;
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMain);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Hidden until a load while offline has nothing to show.
        internetLayout = (LinearLayout) rootView.findViewById(R.id.internet_news);
        if (internetLayout != null)
            internetLayout.setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.facebook_swipe_refresh_layout);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        if (recyclerView != null) {
            // Large screens get 3 staggered columns when rotated and 2 otherwise; phones get a
            // single vertical list.
            if (AppUtils.isLargeScreen(rootView.getContext())) {
                recyclerView.setHasFixedSize(true);
                if (AppUtils.isDisplayRotated(rootView.getContext()))
                    layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                else
                    layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
            } else {
                recyclerView.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(rootView.getContext());
                recyclerView.setLayoutManager(layoutManager);
            }
        }


        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        MenuItem item = menu.findItem(R.id.action_data_refresh);
        // The refresh item is visible only while offline, as judged each time the menu is built.
        item.setVisible(!(NetworkUtil.isConnected(rootView.getContext())));
    }


    @Override
    public void onResponse(HashMap<String, Object> data) {
        try {
            // Hidden for every non-throwing response, even one for another request id; the refresh
            // spinner is stopped only in the branches below.
            this.progressBar.setVisibility(View.GONE);
            internetLayout.setVisibility(View.GONE);
            if (data != null) {
                // Replies for another requestId change nothing beyond the two views hidden above.
                // The unboxing cast throws if request_id is missing, and the catch below handles
                // that.
                if ((int) data.get("request_id") == this.requestId) {
                    if (data.containsKey("error")) {
                        Snackbar snackbar = Snackbar
                                .make(rootView, String.valueOf(data.get("error")) + getString(R.string.http_error), Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(Color.WHITE);
                        snackbar.show();
                        swipeRefresh.setRefreshing(false);
                    } else {
                        // The body must be a JSON object; an array or invalid text throws
                        // JSONException, and the catch stops the spinner.
                        JSONObject dataObj = new JSONObject(data.get("body").toString());

                        // length() counts the top-level keys of the body object. On a tablet,
                        // 1 or 2 keys set the column count to that number; otherwise it is
                        // 3 in landscape or 2 in portrait.
                        if (dataObj.length() < 3 && dataObj.length() > 0) {
                            if (AppUtils.isLargeScreen(rootView.getContext())) {
                                recyclerView.setHasFixedSize(true);
                                layoutManager = new StaggeredGridLayoutManager(dataObj.length(), StaggeredGridLayoutManager.VERTICAL);
                                recyclerView.setLayoutManager(layoutManager);
                            }
                        } else {
                            if (AppUtils.isLargeScreen(rootView.getContext())) {
                                recyclerView.setHasFixedSize(true);
                                if (AppUtils.isDisplayRotated(rootView.getContext()))
                                    layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                                else
                                    layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                                recyclerView.setLayoutManager(layoutManager);
                            }
                        }

                        // FacebookAdapter receives the whole parsed object; AnimatedAdapter adds
                        // the entry animation with the big_img duration.
                        FacebookAdapter facebookAdapter = new FacebookAdapter(dataObj,
                                rootView.getContext());
                        AnimatedAdapter adapter = new AnimatedAdapter(facebookAdapter);
                        adapter.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());

                        swipeRefresh.setRefreshing(false);
                        adapter.setDuration(getResources().getInteger(R.integer.big_img));
                        recyclerView.setAdapter(adapter);
                    }
                }
            } else {
                // A null result stops the spinner; the no-internet layout appears only if the
                // device is also offline.
                swipeRefresh.setRefreshing(false);
                if (!NetworkUtil.isConnected(context)) {
                    progressBar.setVisibility(View.GONE);
                    internetLayout.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Stopping the spinner here keeps a failed parse from leaving swipe refresh running.
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_data_refresh) {
            HttpRequestTask backgroundTask = new HttpRequestTask(this);
            // PUBLIC remains when the cache file is missing. If user_id reads but the token read
            // throws, the request goes out with the cached user id and PUBLIC as the session.
            String userId = "PUBLIC";
            String sessionId = "PUBLIC";
            try {
                userId = FileCache.readCache(getActivity(), "user_id", false, 0L);
                sessionId = Config.readSessionToken(getActivity());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (NetworkUtil.isConnected(context)) {
                offlineSnackbar.dismiss();
                // Hidden once the request is sent; only a menu rebuild while offline shows it
                // again.
                menuItem.setVisible(false);
                // Same request as the online path of onResume, on the thread pool so it does not
                // queue behind other AsyncTasks.
                backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.requestId, feedUrl, userId, sessionId, HttpRequestTask.CACHE_MAX_AGE);
            } else {
                offlineSnackbar.show();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Swipe handler; offline it stops the spinner itself because no request is sent to reach
     * onResponse.
     */
    private void loadFeed() {
        // A fresh task per call, since an AsyncTask instance can run only once.
        final HttpRequestTask backgroundTask = new HttpRequestTask(this);
        String userId = "PUBLIC";
        String sessionId = "PUBLIC";
        try {
            userId = FileCache.readCache(getActivity(), "user_id", false, 0L);
            sessionId = Config.readSessionToken(getActivity());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (NetworkUtil.isConnected(context)) {
            offlineSnackbar.dismiss();
            backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.requestId, feedUrl, userId, sessionId, HttpRequestTask.CACHE_MAX_AGE);
        } else {
            swipeRefresh.setRefreshing(false);
            offlineSnackbar.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onresume");
        // Credentials are read once per resume and used by whichever request branch below runs.
        String userId = "PUBLIC";
        String sessionId = "PUBLIC";
        try {
            userId = FileCache.readCache(getActivity(), "user_id", false, 0L);
            sessionId = Config.readSessionToken(getActivity());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Registered on every resume; each new listener replaces the previous one.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeed();
            }
        });
        HttpRequestTask backgroundTask = new HttpRequestTask(this);

        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColorAccent(rootView.getContext()),
                PorterDuff.Mode.SRC_ATOP);
        // Cache time for this tab's feedUrl, appended to the offline message.
        long timestamp = FileCache.cacheLastModified(context, feedUrl, true);
        String date = BundleHelper.formatDate(context, timestamp);

        // Placeholder items fill the list until onResponse installs the real adapter.
        recyclerView.setAdapter(new PlaceholderAdapter());

        // Rebuilt on every resume so the message carries the current cache time; it stays until OK
        // or a sent refresh dismisses it.
        offlineSnackbar = Snackbar
                .make(recyclerView, getString(R.string.no_internet) + date, Snackbar.LENGTH_INDEFINITE);
        //set the color of the snackbar
        offlineSnackbar.getView().setBackgroundColor(Color.BLACK);
        TextView textView = (TextView) offlineSnackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        offlineSnackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offlineSnackbar.dismiss();
            }
        });

        try {
            // Online, the request uses CACHE_MAX_AGE. Offline with a cached copy, the notice shows
            // and a cache of any age is accepted. Offline without a cache, the no-internet layout
            // replaces the spinner and nothing is sent.
            if (NetworkUtil.isConnected(context)) {
                backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.requestId,
                        feedUrl, userId, sessionId, HttpRequestTask.CACHE_MAX_AGE);

            } else if (FileCache.isCached(context, feedUrl, true)) {
                offlineSnackbar.show();
                backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.requestId,
                        feedUrl, userId, sessionId, HttpRequestTask.CACHE_ANY_AGE);
            } else {
                offlineSnackbar.show();
                internetLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception falls back to the same no-internet state.
            e.printStackTrace();
            internetLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
