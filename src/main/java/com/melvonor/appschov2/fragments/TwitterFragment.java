/*
 * Shows a tweet feed for one of two tabs, with the request id and URL chosen from the "tab"
 * argument in onCreateView. onResume fills the list with placeholder rows and builds a snackbar
 * for offline use. It then sends an HttpRequestTask: at CACHE_MAX_AGE when online, or at
 * CACHE_ANY_AGE when offline and the feed is cached. Swipe-to-refresh and the refresh menu item
 * send the same request. Results return through ValueCallback to onResponse, which checks the
 * request id and installs a TwitterAdapter wrapped in an AnimatedAdapter. onCreateView must run
 * before onResume, which must run before loadData or a menu refresh, because those use the views
 * and snackbar it creates.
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
import com.melvonor.appschov2.adapters.TwitterAdapter;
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
 * Fragment showing twitter content
 */
public class TwitterFragment extends Fragment implements ValueCallback<HashMap<String, Object>> {

    /**
     * The application object cast to Config. It supplies the request codes and feed URLs.
     */
    private Config config;
    private String tag = getClass().getSimpleName();
    private RecyclerView recyclerView;
    private View rootView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Chosen per tab in onCreateView. onResponse drops results carrying any other request id.
     */
    private int requestId;
    private String feedUrl;
    private ProgressBar progressBar;
    private Context context;
    /**
     * Created anew in each onResume with LENGTH_INDEFINITE, so it stays visible until its OK
     * action or an online request dismisses it.
     */
    private Snackbar snackbar;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Shown when nothing can be displayed: offline with no cache, a failed setup, or a null result
     * while offline.
     */
    private LinearLayout offlineView;


    /**
     * Runs on swipe-to-refresh. If reading the user id or the session token throws
     * FileNotFoundException, each value not yet read stays "PUBLIC".
     */
    private void loadData() {
        HttpRequestTask httpRequestTask = new HttpRequestTask(this);
        String userId = "PUBLIC";
        String token = "PUBLIC";
        try {
            userId = FileCache.readCache(getActivity(), "user_id", false, 0);
            token = Config.readSessionToken(getActivity());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (NetworkUtil.isNetworkAvailable(context)) {
            snackbar.dismiss(); // if shown dismiss
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestId, feedUrl, userId, token, HttpRequestTask.CACHE_MAX_AGE);
        } else {
            // No request is sent, so onResponse will not run; the swipe spinner has to be stopped
            // here.
            refreshLayout.setRefreshing(false);
            snackbar.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_twitter, container, false);
        context = rootView.getContext();
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        // Requires the app's Application class to be Config, otherwise the cast throws.
        config = (Config) context.getApplicationContext();


        // No tab argument or "campus" selects the campus feed, and "school" selects the school
        // feed. Any other value leaves requestId at 0 and feedUrl null.
        String tab = null;
        if (getArguments() != null) {
            tab = getArguments().getString("tab");

        }

        //get the request ID dynamically for each tab
        if (tab == null) {
            requestId = config.requestCode11;
            feedUrl = config.twitterUrl;
        } else {
            if (tab.equals("campus")) {
                requestId = config.requestCode11;
                feedUrl = config.twitterUrl;
            } else if (tab.equals("school")) {
                requestId = config.requestCode111;
                feedUrl = config.twitterSchoolUrl;
            }

        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMain);
        offlineView = (LinearLayout) rootView.findViewById(R.id.internet_news);

        // The spinner stays visible until onResponse or an offline branch hides it.
        progressBar.setVisibility(View.VISIBLE);
        offlineView.setVisibility(View.GONE);


        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.twitter_swipe_refresh_layout);

        // Large screens use a 3-column staggered grid when rotated and 2 columns otherwise.
        // onResponse may change this once the body arrives.
        if (AppUtils.isLargeScreen(rootView.getContext())) {
            recyclerView.setHasFixedSize(true);
            if (AppUtils.isDisplayRotated(rootView.getContext())) {
                layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
            } else {
                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            }
            recyclerView.setLayoutManager(layoutManager);

        } else {
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(rootView.getContext());
            recyclerView.setLayoutManager(layoutManager);

        }

        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem refreshItem = menu.findItem(R.id.action_data_refresh);
        // The refresh item is visible only while offline, and is re-evaluated each time the menu
        // is built.
        refreshItem.setVisible(!NetworkUtil.isNetworkAvailable(rootView.getContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-set on each resume so that swipes call loadData, which sends the current tab's
        // request.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColorAccent(rootView.getContext()), android.graphics.PorterDuff.Mode.SRC_ATOP);

        // The snackbar text ends with when config.twitterUrl was last cached, formatted by
        // BundleHelper.
        long cacheLastModified = FileCache.cacheLastModified(context, config.twitterUrl, true);
        String lastUpdate = BundleHelper.formatLastUpdate(context, cacheLastModified);
        // Placeholder rows fill the list until onResponse installs the real adapter.
        recyclerView.setAdapter(new PlaceholderAdapter());
        snackbar = Snackbar.make(recyclerView,  getString(R.string.no_internet)+lastUpdate, Snackbar.LENGTH_INDEFINITE);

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

        HttpRequestTask httpRequestTask = new HttpRequestTask(this);

        // As in loadData, the user id and token stay "PUBLIC" when no user id is cached. Any
        // other exception shows the offline view and sends nothing.
        String userId = "PUBLIC";
        String sessionToken = "PUBLIC";
        try {
            userId = FileCache.readCache(getActivity(), "user_id", false, 0);
            sessionToken = Config.readSessionToken(getActivity());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // When online, the request asks for a cache no older than CACHE_MAX_AGE.
            if (NetworkUtil.isNetworkAvailable(context))
                httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestId, feedUrl, userId, sessionToken, HttpRequestTask.CACHE_MAX_AGE);
            else {
                // Offline requests are sent only when feedUrl is cached. They pass CACHE_ANY_AGE
                // where online ones pass CACHE_MAX_AGE.
                if (FileCache.isCached(context, feedUrl, true)) {
                    snackbar.show();
                    httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestId, feedUrl, userId, sessionToken, HttpRequestTask.CACHE_ANY_AGE);
                } else {
                    snackbar.show();
                    offlineView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            offlineView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResponse(HashMap<String, Object> result) {

        try {
            // Both are hidden on every callback, even a result for another request id or one
            // carrying "error".
            progressBar.setVisibility(View.GONE);
            offlineView.setVisibility(View.GONE);

            if (result != null) {
                // A missing or non-Integer "request_id" throws here, and the outer catch only logs
                // it.
                int requestId = (Integer) result.get("request_id");

                // first parameter is request ID, can you handle multiple Async Tasks this way
                if (requestId == this.requestId) {
                    // A result carrying "error" installs nothing, so the placeholder rows stay in
                    // place.
                    if (!result.containsKey("error")) {
                        JSONObject jsonResponse = new JSONObject(result.get("body").toString());

                        // length() counts the body's top-level keys. On a large screen, 2 keys
                        // give a 2-column grid. 3 or more keys give 3 columns when rotated and 2
                        // when not. Small screens keep the linear list from onCreateView.
                        if(jsonResponse.length() < 3 ){
                            if (AppUtils.isLargeScreen(rootView.getContext())) {
                                recyclerView.setHasFixedSize(true);
                                layoutManager = new StaggeredGridLayoutManager(jsonResponse.length(), StaggeredGridLayoutManager.VERTICAL);
                                recyclerView.setLayoutManager(layoutManager);

                            }
                        }else
                            if (AppUtils.isLargeScreen(rootView.getContext())) {
                                recyclerView.setHasFixedSize(true);
                            if (AppUtils.isDisplayRotated(rootView.getContext())) {
                                layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                            } else {
                                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                            }
                            recyclerView.setLayoutManager(layoutManager);

                        }

                        // The whole body object is handed to TwitterAdapter.
                        TwitterAdapter twitterAdapter = new TwitterAdapter(jsonResponse, rootView.getContext());

                        AnimatedAdapter animatedAdapter = new AnimatedAdapter(twitterAdapter);
                        animatedAdapter.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
                        // The animation length comes from the big_img integer resource.
                        animatedAdapter.setDuration(getResources().getInteger(R.integer.big_img));
                        // The swipe spinner is stopped only on this success path.
                        refreshLayout.setRefreshing(false);
                        recyclerView.setAdapter(animatedAdapter);

                    }
                }
            } else {
                // A null result shows the offline view only when the network is also down.
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    offlineView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {


            // Malformed body JSON also ends here. It is only logged, and the spinner has already
            // been hidden.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_data_refresh is handled here, and every item is still passed on to the
        // superclass.
        int id = item.getItemId();
        if (id == R.id.action_data_refresh) {
            HttpRequestTask httpRequestTask = new HttpRequestTask(this);
            String userId = "PUBLIC";
            String token = "PUBLIC";
            try {
                userId = FileCache.readCache(getActivity(), "user_id", false, 0);
                token = Config.readSessionToken(getActivity());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (NetworkUtil.isNetworkAvailable(context)) {
                // The item is hidden when online, in line with onCreateOptionsMenu showing it only
                // while offline.
                item.setVisible(false);
                snackbar.dismiss(); // if shown dismiss
                httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestId, feedUrl, userId, token, HttpRequestTask.CACHE_MAX_AGE);
            } else {
                // Offline, no request is sent and the snackbar explains why.
                snackbar.show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
