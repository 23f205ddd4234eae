/*
 * Shows the list of school categories fetched from config.categoriesUrl with "PUBLIC" credentials.
 * The RecyclerView's layout depends on whether the fragment was opened from the menu. onCreateView
 * builds the views and the layout manager. onResume builds the offline snackbar, hooks
 * swipe-to-refresh and, while no adapter is set yet, starts the first request. Swipe, the
 * offline-only refresh menu item and onResume each start an HttpRequestTask with this fragment as
 * its callback, and every answer lands in onResponse. There it is filtered on requestCode20 and
 * shown through an animated adapter. Online requests use CACHE_MAX_AGE, and offline requests with
 * a cached file use CACHE_ANY_AGE.
 */
package com.melvonor.appschov2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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

import com.melvonor.appschov2.adapters.PlaceholderAdapter;
import com.melvonor.appschov2.adapters.SchoolCategoriesAdapter;
import com.melvonor.appschov2.animation.AnimatedAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.BundleHelper;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.HttpRequestTask;
import com.melvonor.appschov2.mClass.NetworkUtil;
import com.melvonor.appschov2.mClass.ValueCallback;
import com.melvonor.appschov2.util.Config;

import java.util.HashMap;

/**
 * Callback target for HttpRequestTask: each task built here hands its result map to onResponse.
 */
public class CategoriesFragment extends android.support.v4.app.Fragment implements ValueCallback<HashMap<String, Object>> {

    private RecyclerView recyclerView;
    private View rootView;
    private Config config;
    /**
     * Offline warning, rebuilt on every onResume with the cache's last-update time; the refresh
     * paths only show or dismiss it.
     */
    private Snackbar snackbar;
    private Context context;
    /**
     * Boxed flag read from the "from_menu" argument. It selects a list or a staggered grid and is
     * also passed to the adapter. The !fromMenu checks unbox it, so onCreateView must have set it
     * before onResponse runs.
     */
    private Boolean fromMenu;
    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private String logTag = getClass().getSimpleName();
    private ProgressBar progressBar;
    private LinearLayout offlineLayout;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Runs on swipe-to-refresh. It needs snackbar, which is assigned only in onResume().
     */
    private void loadCategories() {
        // A fresh task is made on each refresh because an AsyncTask instance can be executed only
        // once.
        HttpRequestTask categories = new HttpRequestTask(this);

        //checks if there is connection
        if (NetworkUtil.isOnline(context)) {
            //hides warning
            snackbar.dismiss();

            //requests data update
            categories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    config.requestCode20,
                    config.categoriesUrl,
                    "PUBLIC",
                    "PUBLIC",
                    HttpRequestTask.CACHE_MAX_AGE);
        } else {
            // Offline, no task runs and onResponse is never called, so the swipe spinner has to be
            // stopped here.
            swipeRefresh.setRefreshing(false);
            //shows warning
            snackbar.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //gets layout
        rootView = inflater.inflate(R.layout.fragment_school_categories, container, false);

        // The context is taken from the inflated view and kept for the network checks, the cache
        // lookups and the adapters.
        context = rootView.getContext();

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);

        //reads config from application
        this.config = ((Config) context.getApplicationContext());

        //gets Bundle to see if fragment comes from menu
        fromMenu = getArguments().getBoolean("from_menu", false);

        /*
            Initializing variables
         */

        //gets RecyclerView from layout
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        //gets progressbar from layout
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarCategories);

        offlineLayout = (LinearLayout) rootView.findViewById(R.id.internet_categories);

        // The view starts in the loading state: offline panel hidden and spinner shown until
        // onResponse or onResume decide otherwise.
        offlineLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        fromMenu = getArguments().getBoolean("from_menu", false);

        //gets swipe refresh layout
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.categories_swipe_refresh_layout);

        //disables fixed size
        recyclerView.setHasFixedSize(false);

        // From the menu the list is a grid, with 3 columns when AppUtils.isDisplayRotated is true
        // and 2 otherwise; otherwise it is a single vertical list. onResponse repeats this same
        // choice.
        RecyclerView.LayoutManager layoutManager;
        //Initializes a new Layout Manager
        if (!fromMenu) {
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        } else {
            if (AppUtils.isDisplayRotated(rootView.getContext())) {
                layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

            } else {
                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            }
        }

        recyclerView.setLayoutManager(layoutManager);

        /*
            Ends init
         */

        return rootView;
    }

    /**
     * The refresh item is visible only while offline. The inflated menu must contain
     * action_data_refresh, or findItem returns null and the call throws.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        //shows/hides refresh button
        menu.findItem(R.id.action_data_refresh)
                .setVisible(!NetworkUtil.isOnline(rootView.getContext()));
    }

    /**
     * Receives every HttpRequestTask answer: a map with "request_id" and either "error" or "body",
     * or null when nothing came back. The spinner and offline panel are hidden first in every
     * case. Answers with another request id, or that arrive after the fragment is detached, go no
     * further; the isAdded check guards the getString and getResources calls. An "error" entry is
     * shown in a white long snackbar, followed by the http_error text. A missing "request_id"
     * makes the unboxing throw, and the catch only logs it.
     */
    @Override
    public void onResponse(HashMap<String, Object> result) {
        try {

            progressBar.setVisibility(View.GONE);
            offlineLayout.setVisibility(View.GONE);

            // A null result shows the offline panel only when the device is also offline; online,
            // the view is left as it is.
            if (result != null) {
                //checks if request is completed
                if (((Integer) result.get("request_id") == config.requestCode20) && isAdded()) {

                    //checks if response has errors
                    if (result.containsKey("error")) {
                        //creates snackbar
                        Snackbar warning = Snackbar.make(rootView, (result.get("error") + getString(R.string.http_error)), Snackbar.LENGTH_LONG);

                        //sets its colors
                        warning.getView().setBackgroundColor(Color.WHITE);
                        //shows it
                        warning.show();

                        //checks if everything is ok
                    } else {
                        //gets categories
                        com.google.gson.JsonArray categories = new com.google.gson.JsonParser().parse(result.get("body").toString()).getAsJsonArray();

                        // Reached only when the body parsed as a JSON array; any other body throws
                        // during parsing, and the catch leaves the previous adapter in place. The
                        // layout manager is rebuilt so that it matches isDisplayRotated at the
                        // time of the answer.
                        recyclerView.setHasFixedSize(false);

                        //Initializes a new Layout Manager
                        RecyclerView.LayoutManager layoutManager;
                        if (!fromMenu) {
                            //Initializes a new Layout Manager
                            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

                        } else {
                            if (AppUtils.isDisplayRotated(rootView.getContext())) {
                                layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

                            } else {
                                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                            }
                        }

                        recyclerView.setLayoutManager(layoutManager);

                        // fromMenu is handed to the adapter too; only the list variant then calls
                        // clearCategories on it.
                        SchoolCategoriesAdapter categoriesAdapter = new SchoolCategoriesAdapter(getContext(), categories, fromMenu);

                        if (!fromMenu) {
                            categoriesAdapter.clearCategories();
                        }

                        // Wrapping the adapter makes items animate in, with the duration taken
                        // from R.integer.small_img.
                        AnimatedAdapter animated = new AnimatedAdapter(categoriesAdapter);
                        animated.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
                        swipeRefresh.setRefreshing(false);
                        animated.setDuration(getResources().getInteger(R.integer.small_img));
                        recyclerView.setAdapter(animated);
                    }
                }
            } else {
                if (!NetworkUtil.isOnline(rootView.getContext())) {
                    offlineLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Errors are only logged; the spinner was already hidden at the top unless that step
            // itself failed.
            e.printStackTrace();
        }
    }

    /**
     * In the refresh item handler, online the item hides itself, dismisses the warning and fetches
     * with CACHE_MAX_AGE; offline it only shows the warning. The snackbar must already exist,
     * which holds once onResume has run. The superclass result is returned, so the click is not
     * reported as consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //checks for action button click
        if (item.getItemId() == R.id.action_data_refresh) {
            HttpRequestTask categories = new HttpRequestTask(this);

            //checks if there is connection
            if (NetworkUtil.isOnline(context)) {
                item.setVisible(false);
                //hides warning
                snackbar.dismiss();

                //updates cache
                categories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        config.requestCode20,
                        config.categoriesUrl,
                        "PUBLIC",
                        "PUBLIC",
                        HttpRequestTask.CACHE_MAX_AGE);
            } else {
                //shows warning
                snackbar.show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener calls loadCategories, which needs the snackbar assigned a few lines below.
        // That is harmless because a swipe can only be handled after onResume returns.
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadCategories();
                    }
                }
        );

        //checks when file was last updated
        long cacheDate = FileCache.cacheLastModified(context, config.categoriesUrl, true);

        //formats date
        final String dateString = BundleHelper.formatLastUpdate(context, cacheDate);

        //creates warning
        snackbar = Snackbar.make(recyclerView, getString(R.string.no_internet) + dateString, Snackbar.LENGTH_INDEFINITE);
        // The warning gets a black background and white text, and its OK action below dismisses
        // it.
        snackbar.getView().setBackgroundColor(Color.BLACK);
        ((TextView) snackbar.getView()
                .findViewById(R.id.snackbar_text))
                .setTextColor(Color.WHITE);

        snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });

        // With an adapter already set, no request is made; only notifyDataSetChanged() is called on the current
        // adapter.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        } else {
            // The placeholder gives the list an adapter while loading. It also sends later resumes
            // of this same view down the notify branch, so only the first resume after
            // onCreateView sends a request.
            recyclerView.setAdapter(new PlaceholderAdapter());

            // The offline-with-cache branch accepts the cached copy whatever its age (CACHE_ANY_AGE)
            // and also shows the warning.
            try {
                // Anything thrown here, including from the cache checks, goes to the catch, which
                // shows the offline panel.
                HttpRequestTask categories = new HttpRequestTask(this);

                //checks if there is connection
                if (NetworkUtil.isOnline(context)) {
                    //updates cache
                    categories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            config.requestCode20,
                            config.categoriesUrl,
                            "PUBLIC",
                            "PUBLIC",
                            HttpRequestTask.CACHE_MAX_AGE);
                } else if (FileCache.isCached(context, config.categoriesUrl, true)) {
                    //shows warning
                    snackbar.show();
                    //requests data
                    categories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            config.requestCode20,
                            config.categoriesUrl,
                            "PUBLIC",
                            "PUBLIC",
                            HttpRequestTask.CACHE_ANY_AGE);
                } else {
                    //shows warning
                    snackbar.show();
                    // Offline with nothing cached, no task runs, so the offline panel replaces the
                    // spinner right away.
                    offlineLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // On failure the offline panel is shown instead of a spinner that would never
                // stop.
                e.printStackTrace();
                offlineLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only logs. Running tasks are not cancelled, so a late answer still reaches onResponse,
        // where isAdded decides whether it is applied.
        Log.i(logTag, "Remove categories");
    }
}
