/*
 * Shows a list of video entries loaded from config.dailymotionUrl through HttpRequestTask, which
 * reports back to onResponse() with a HashMap holding "request_id" and either "error" or "body".
 * onCreateView() picks the layout: a plain list on small screens, or a staggered grid of 2 columns
 * (portrait) or 3 columns (landscape) on large ones. onResume() shows a placeholder adapter,
 * builds the offline snackbar and starts the first request: fresh data when online, cached data of
 * any age when offline with a cache, or the offline layout otherwise. onResponse() turns the
 * body's "response" array into string maps and installs an animated adapter. Swipe refresh and the
 * refresh menu item repeat the request, and both rely on the snackbar that onResume() creates.
 */
package com.melvonor.appschov2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import com.melvonor.appschov2.adapters.DailymotionAdapter;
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
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class DailymotionFragment extends Fragment
        implements ValueCallback<HashMap<String, Object>> {

    private String logTag = this.getClass().getSimpleName();
    /**
     * Taken from the inflated view in onCreateView(), and used for network and cache checks.
     */
    private Context context;
    private View view;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout internetNewsLayout;
    /**
     * Replaced in onCreateView() and again in onResponse() when the item count changes the column
     * count.
     */
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The application object, which holds the request code and URL that every request here uses.
     */
    private Config config;
    /**
     * Recreated on each onResume() as an indefinite bar, and shown whenever a load finds no
     * network.
     */
    private Snackbar snackbar;


    public DailymotionFragment() {
    }

    /**
     * Issues the same request as the first load, with CACHE_MAX_AGE. It runs only from the swipe
     * listener set in onResume(), which is also where snackbar is created.
     */
    private void fetchData() {
        // A new task is built for each call because an AsyncTask instance can be executed only
        // once.
        HttpRequestTask httpRequestTask = new HttpRequestTask(this);
        if (NetworkUtil.isNetworkAvailable(context)) {
            snackbar.dismiss();
            // THREAD_POOL_EXECUTOR lets this request run in parallel rather than queue behind
            // other AsyncTasks on the serial default executor.
            httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.requestCode14, config.dailymotionUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_MAX_AGE);
        }
        else {
            // No request starts on this path, so onResponse() will not run, and the spinner must
            // be stopped here.
            swipeRefreshLayout.setRefreshing(false);
            snackbar.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_dailymotion, container, false);
        // Without this, onCreateOptionsMenu() and onOptionsItemSelected() are not called for this
        // fragment.
        setHasOptionsMenu(true);
        context = view.getContext();

        // The application class must be Config, or this cast throws ClassCastException.
        config = (Config) context.getApplicationContext();

        progressBar = (ProgressBar) view.findViewById(R.id.progressBarMain);
        if (progressBar != null) {
            // Stays visible until onResponse() or the offline path in onResume() hides it.
            progressBar.setVisibility(View.VISIBLE);
        }
        internetNewsLayout = (LinearLayout) view.findViewById(R.id.internet_news);
        if (internetNewsLayout != null) {
            internetNewsLayout.setVisibility(View.GONE);
        }

        // Lookup the swipe container view
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.dailymotion_swipe_refresh_layout);

        // Init recyclerView var
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // The null checks let a layout without these views inflate without throwing.
        if (recyclerView != null) {
            if (AppUtils.isLargeScreen(view.getContext())) {
                recyclerView.setHasFixedSize(true);

                if (AppUtils.isDisplayRotated(view.getContext())) {
                    // The device is in landscape
                    layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

                } else {
                    // The device is in portrait
                    layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                }
                recyclerView.setLayoutManager(layoutManager);

            } else {
                recyclerView.setHasFixedSize(true);

                layoutManager = new LinearLayoutManager(view.getContext());
                recyclerView.setLayoutManager(layoutManager);

            }
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Control visibility when created
        MenuItem refreshItem = menu.findItem(R.id.action_data_refresh);
        // The refresh item is offered only while offline. Selecting it hides it again once a
        // request starts.
        refreshItem.setVisible(!(NetworkUtil.isNetworkAvailable(view.getContext())));
    }

    @Override
    public void onResponse(HashMap<String, Object> hashMapResponse) {
        // Any exception here, such as malformed JSON or a missing "request_id", is printed and the
        // refresh spinner is stopped.
        try {
            progressBar.setVisibility(View.GONE);
            internetNewsLayout.setVisibility(View.GONE);

            if (hashMapResponse != null) {
                // A response with another request id is ignored, and the list keeps whatever
                // adapter it had.
                if (((Integer) hashMapResponse.get("request_id")) == config.requestCode14) {
                    if (hashMapResponse.containsKey("error")) {
                        // Error handle...
                        Snackbar errorSnackbar = Snackbar.make(
                                recyclerView,
                                hashMapResponse.get("error") + getString(R.string.http_error),
                                Snackbar.LENGTH_LONG);
                        View sbView = errorSnackbar.getView();
                        sbView.setBackgroundColor(Color.WHITE);
                        errorSnackbar.show();
                        swipeRefreshLayout.setRefreshing(false);

                    } else {
                        // Extract result
                        JsonArray responseArray = new JsonParser().parse(hashMapResponse.get("body").toString()).getAsJsonObject().get("response").getAsJsonArray();

                        ArrayList<HashMap<String, String>> response = new ArrayList<>();
                        Type hashMapType = new TypeToken<HashMap<String, String>>() {
                        }.getType();
                        // Every array element must be a JSON object, since getAsJsonObject()
                        // throws on anything else.
                        for (int i = 0; i < responseArray.size(); i++) {
                            JsonObject jObject = responseArray.get(i).getAsJsonObject();
                            response.add(new Gson().fromJson(jObject, hashMapType));
                        }

                        // On large screens with 1 or 2 items, the span count equals the item
                        // count, so 2 items give 2 columns and nothing sits in an empty column.
                        // Small screens keep the list set up in onCreateView(...).
                        if (response.size() < 3 && response.size() > 0) {
                            if (AppUtils.isLargeScreen(view.getContext())) {
                                recyclerView.setHasFixedSize(true);

                                layoutManager = new StaggeredGridLayoutManager(response.size(), StaggeredGridLayoutManager.VERTICAL);
                                recyclerView.setLayoutManager(layoutManager);
                            }
                        } else {
                            // Covers 3 or more items and also an empty array. In both cases large
                            // screens get the 2- or 3-column grid back, which undoes a narrower
                            // grid from an earlier response.
                            if (AppUtils.isLargeScreen(view.getContext())) {
                                recyclerView.setHasFixedSize(true);

                                if (AppUtils.isDisplayRotated(view.getContext())) {
                                    // The device is in landscape
                                    layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

                                } else {
                                    // The device is in portrait
                                    layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                                }
                                recyclerView.setLayoutManager(layoutManager);
                            }
                        }
                        // Specify adapter
                        DailymotionAdapter dailymotionAdapter = new DailymotionAdapter(response, view.getContext());
                        // Wraps the list adapter so items animate in, with the duration taken from
                        // the small_img integer resource.
                        AnimatedAdapter animatedAdapter = new AnimatedAdapter(dailymotionAdapter);
                        animatedAdapter.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
                        // The refresh indicator is reset here, as on the other paths.
                        swipeRefreshLayout.setRefreshing(false);
                        animatedAdapter.setDuration(getResources().getInteger(R.integer.small_img));
                        recyclerView.setAdapter(animatedAdapter);
                    }
                }
            } else {
                // A null response stops the spinner, and it shows the offline layout only if the
                // network is also gone.
                swipeRefreshLayout.setRefreshing(false);
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    internetNewsLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_data_refresh) {
            HttpRequestTask httpRequestTask = new HttpRequestTask(this);
            if (NetworkUtil.isNetworkAvailable(context)) {
                // Hides the item for as long as the request runs. The next onCreateOptionsMenu()
                // shows it again only if the device is offline.
                item.setVisible(false);
                snackbar.dismiss();
                httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.requestCode14, config.dailymotionUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_MAX_AGE);
            }
            else {
                snackbar.show();
            }
        }
        // Returns the superclass result, so this method does not itself mark the refresh selection
        // as handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Record a Countly view event
        if ("YOUR_COUNTLY_APP_KEY" != null) {
            String videoUrl = "dailymotion";
            // Records one "dailymotion" event on each resume.
            ly.count.android.sdk.Countly.sharedInstance().recordEvent(videoUrl, 1);
            Log.i("Countly", ly.count.android.sdk.Countly.userData.toString());
        }
        super.onResume();
        // Set up refresh listener which triggers new data loading
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        fetchData();
                    }
                }
        );

        // Set progress bar color
        Drawable progressBarDrawable = progressBar.getIndeterminateDrawable();
        // Tints the indeterminate spinner with the theme's accent color.
        progressBarDrawable.setColorFilter(AppUtils.getColorAccent(view.getContext()), PorterDuff.Mode.SRC_ATOP);

        // The snackbar text includes when the cached copy of dailymotionUrl was last written.
        long lastCacheUpdate = FileCache.cacheLastModified(context, config.dailymotionUrl, true);

        // The formatted time is appended to the no_internet text of the offline snackbar.
        String formattedLastUpdate = BundleHelper.formatLastUpdate(context, lastCacheUpdate);

        // Create and set adapter with placeholder view
        recyclerView.setAdapter(new PlaceholderAdapter());
        // Create our permanent Internet off Snackbar
        snackbar = Snackbar.make(recyclerView, getString(R.string.no_internet) + formattedLastUpdate, Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.BLACK);
        // snackbar_text is the message view inside the design library's Snackbar layout.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OK action only hides the bar. The next offline load shows it again.
                snackbar.dismiss();
            }
        });

        // Seek for local file and refresh with server data.
        HttpRequestTask httpRequestTask = new HttpRequestTask(this);
        try {
            // There are three cases. Online requests data within CACHE_MAX_AGE. Offline with a
            // cache accepts a copy of any age. Offline without a cache shows only the offline
            // layout.
            if (NetworkUtil.isNetworkAvailable(context)) {
                httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.requestCode14, config.dailymotionUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_MAX_AGE);
            } else {
                if (FileCache.isCached(context, config.dailymotionUrl, true)) {
                    // We still have outdated (!) data to show, so the user at least sees something
                    snackbar.show();
                    httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.requestCode14, config.dailymotionUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_ANY_AGE);
                } else {
                    snackbar.show();

                    internetNewsLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // If the request cannot start, the fragment falls back to the offline layout instead
            // of leaving the spinner running.
            e.printStackTrace();

            internetNewsLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
