/*
 * Loads and shows the YouTube feed as an animated list: from the network with a short-lived cache
 * when online, and from any cached copy when offline. onResume builds the snackbar and placeholder
 * list and starts the first request. loadData repeats the request for swipe-to-refresh and the
 * menu's refresh action. Every answer arrives in onResponse, which hides the spinner and offline
 * view, then installs the real adapter or shows the error. The snackbar made in onResume is shared
 * with loadData, so refreshing needs onResume to have run.
 */
package com.melvonor.appschov2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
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
import com.melvonor.appschov2.adapters.YoutubeAdapter;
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

/**
 * Fragment showing the YouTube feed (config.youtubeUrl under config.youtubeRequestCode), with the
 * same request, cache, offline and refresh pattern as TwitterFragment.
 */
public class YoutubeFeedFragment extends Fragment implements ValueCallback<HashMap<String, Object>> {

    private Config config;
    private RecyclerView recyclerView;
    private View rootView;
    /**
     * Chosen once in onCreateView from the screen size and rotation.
     */
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;
    private Context context;
    /**
     * Offline notice that includes the cache age. It is recreated on each onResume, shown while
     * offline, and dismissed when an online request goes out.
     */
    private Snackbar snackbar;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Shown in place of the list when offline with nothing cached.
     */
    private LinearLayout offlineView;

    /**
     * The cached user id and session token. Both stay "PUBLIC" when no user id is cached.
     */
    private String[] readUser() {
        // If reading user_id throws, the token read is skipped and both values stay "PUBLIC", the
        // same pair FormFragment sends for public requests.
        String userId = "PUBLIC";
        String token = "PUBLIC";
        try {
            userId = FileCache.readCache(getActivity(), "user_id", false, 0);
            token = Config.readSessionToken(getActivity());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return new String[]{userId, token};
    }

    /**
     * Sends the feed request.
     */
    private void loadData() {
        // A new task each time, because an AsyncTask instance executes only once.
        HttpRequestTask httpRequestTask = new HttpRequestTask(this);
        String[] user = readUser();

        // Refreshing always asks with CACHE_MAX_AGE. Offline, it does not fall back to the cache;
        // it only shows the snackbar again.
        if (NetworkUtil.isNetworkAvailable(context)) {
            snackbar.dismiss(); // if shown dismiss
            httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.youtubeRequestCode, config.youtubeUrl, user[0], user[1], HttpRequestTask.CACHE_MAX_AGE);
        } else {
            // No request is sent, so onResponse will not run; the swipe spinner is stopped here.
            refreshLayout.setRefreshing(false);
            snackbar.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reuses the Twitter layout; the ids looked up below (internet_news,
        // twitter_swipe_refresh_layout) belong to it.
        rootView = inflater.inflate(R.layout.fragment_twitter, container, false);
        context = rootView.getContext();
        setHasOptionsMenu(true);
        config = (Config) context.getApplicationContext();

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMain);
        offlineView = (LinearLayout) rootView.findViewById(R.id.internet_news);

        // The spinner shows and the offline view hides until onResume decides what to request.
        progressBar.setVisibility(View.VISIBLE);
        offlineView.setVisibility(View.GONE);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.twitter_swipe_refresh_layout);

        // Large screens use 3 columns when rotated and 2 otherwise; other screens use a single
        // list.
        recyclerView.setHasFixedSize(true);
        if (AppUtils.isLargeScreen(context)) {
            if (AppUtils.isDisplayRotated(context)) {
                layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
            } else {
                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            }
        } else {
            layoutManager = new LinearLayoutManager(context);
        }
        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The refresh action is visible only while offline.
        menu.findItem(R.id.action_data_refresh).setVisible(!NetworkUtil.isNetworkAvailable(context));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pull calls loadData; the refresh spinner stops on a successful answer or at once in
        // the offline branch.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        // Tints the spinner with the app's accent color.
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColorAccent(context), android.graphics.PorterDuff.Mode.SRC_ATOP);

        // Age of the cached feed, formatted into the offline message so the user sees how old the
        // shown copy is.
        long cacheLastModified = FileCache.cacheLastModified(context, config.youtubeUrl, true);
        String lastUpdate = BundleHelper.formatLastUpdate(context, cacheLastModified);
        // Placeholder rows fill the list until onResponse installs the real adapter.
        recyclerView.setAdapter(new PlaceholderAdapter());
        // Indefinite: it stays until the user taps OK or a later online request dismisses it.
        snackbar = Snackbar.make(recyclerView, getString(R.string.no_internet) + lastUpdate, Snackbar.LENGTH_INDEFINITE);

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.BLACK);
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });

        // Every resume sends the request again, so returning to this screen reloads from the
        // network or the cache.
        HttpRequestTask httpRequestTask = new HttpRequestTask(this);
        String[] user = readUser();

        // Online the request accepts a cache up to CACHE_MAX_AGE; offline a cached copy of any age
        // is shown, and with no cache the offline view replaces the spinner.
        if (NetworkUtil.isNetworkAvailable(context)) {
            httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.youtubeRequestCode, config.youtubeUrl, user[0], user[1], HttpRequestTask.CACHE_MAX_AGE);
        } else if (FileCache.isCached(context, config.youtubeUrl, true)) {
            snackbar.show();
            httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.youtubeRequestCode, config.youtubeUrl, user[0], user[1], HttpRequestTask.CACHE_ANY_AGE);
        } else {
            snackbar.show();
            offlineView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Expects a map with an Integer "request_id" and either a "body" holding the JSON object
     * whose "response" array YoutubeAdapter lists, or an "error" key. A null map shows the offline
     * view only when the network is down.
     */
    @Override
    public void onResponse(HashMap<String, Object> result) {
        try {
            // Both are hidden on any answer, a null one included, before the branches below
            // decide.
            progressBar.setVisibility(View.GONE);
            offlineView.setVisibility(View.GONE);

            if (result != null) {
                // Answers of another request code, or ones arriving after the fragment left its
                // activity, leave the list as it is: placeholders or the previous feed.
                if ((Integer) result.get("request_id") == config.youtubeRequestCode && isAdded()) {
                    if (result.containsKey("error")) {
                        Snackbar errorSnackbar = Snackbar.make(recyclerView, result.get("error") + getString(R.string.http_error), Snackbar.LENGTH_LONG);
                        errorSnackbar.getView().setBackgroundColor(Color.WHITE);
                        errorSnackbar.show();
                    } else {
                        // A parsing failure ends in the catch below and leaves the current adapter
                        // in place.
                        JSONObject jsonResponse = new JSONObject(result.get("body").toString());

                        YoutubeAdapter youtubeAdapter = new YoutubeAdapter(jsonResponse, context);
                        AnimatedAdapter animatedAdapter = new AnimatedAdapter(youtubeAdapter);
                        animatedAdapter.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
                        animatedAdapter.setDuration(getResources().getInteger(R.integer.big_img));
                        // The new adapter replaces the placeholders or the previous feed entirely.
                        refreshLayout.setRefreshing(false);
                        recyclerView.setAdapter(animatedAdapter);
                    }
                }
            } else {
                // A null answer while online leaves the list as it was; offline, it shows the
                // offline view.
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    offlineView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Online, the item hides at once, since it is meant for offline use. Offline, it stays and
        // loadData only shows the snackbar again.
        if (item.getItemId() == R.id.action_data_refresh) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                item.setVisible(false);
            }
            loadData();
        }
        return super.onOptionsItemSelected(item);
    }
}
