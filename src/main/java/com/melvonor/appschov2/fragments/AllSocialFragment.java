/*
 * Loads the all-social feed into a list whose layout depends on screen size and rotation.
 * onCreateView sets up the views and takes the Config held by the application context. onResume
 * then reads the stored user id and key, builds a no-internet snackbar stamped with the cache's
 * last-modified time, and starts an HttpRequestTask that reports back to onResponse through this
 * fragment as its ValueCallback. Online requests use CACHE_MAX_AGE and offline ones use any cached
 * copy; with no network and no cache, only the no-internet layout is shown. The refresh menu item,
 * visible only offline, sends the same request again by hand.
 */
package com.melvonor.appschov2.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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

import com.melvonor.appschov2.adapters.FeedAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.HttpRequestTask;
import com.melvonor.appschov2.mClass.NetworkUtil;
import com.melvonor.appschov2.mClass.ValueCallback;
import com.melvonor.appschov2.util.Config;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shows the all-social response (config.allSocialUrl, requestCode9) as a feed list. Results for other
 * request ids that reach this callback are ignored.
 */
public class AllSocialFragment extends android.support.v4.app.Fragment implements ValueCallback<HashMap<String, Object>> {
    private String tag = this.getClass().getSimpleName();

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LinearLayout noInternetLayout;
    private View rootView;
    private Snackbar snackbar;

    private RecyclerView.LayoutManager layoutManager;
    private Config config;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The refresh item is shown only while the device is offline; online, onResume has already
        // started the request. The check runs each time the menu is built.
        menu.findItem(R.id.action_data_refresh).setVisible(!NetworkUtil.isOnline(getActivity().getApplicationContext()));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_data_refresh) {
            if (NetworkUtil.isOnline(getActivity().getApplicationContext())) {
                // Online: the item is hidden and the progress bar stays up until onResponse hides
                // it. The credentials stay "PUBLIC" when the fragment is detached or a cache read
                // throws; if the first read throws, both stay "PUBLIC", and if only the second
                // throws, only the key does.
                item.setVisible(false);
                progressBar.setVisibility(View.VISIBLE);
                HttpRequestTask httpRequestTask = new HttpRequestTask(this);
                String userId = "PUBLIC";
                String userKey = "PUBLIC";

                try {
                    if (isAdded() && getActivity() != null) {
                        userId = FileCache.readCache(getActivity(), "user_id", false, 0);
                        userKey = FileCache.readCache(getActivity(), "user_key", false, 0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // This is the same request id and URL as onResume's online path, so onResponse
                // accepts the answer under requestCode9.
                httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.config.requestCode9, this.config.allSocialUrl, userId, userKey, HttpRequestTask.CACHE_MAX_AGE);
            } else {
                // Still offline: the item stays visible for another try, and the no-internet
                // layout replaces the spinner.
                item.setVisible(true);
                noInternetLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        // A task object is created on every resume. It runs at most once below, and not at all
        // when the fragment is detached or there is neither network nor cache.
        HttpRequestTask httpRequestTask = new HttpRequestTask(this);

        if (isAdded() && getActivity() != null) {
            String userId = "PUBLIC";
            String userKey = "PUBLIC";

            try {
                userId = FileCache.readCache(getActivity(), "user_id", false, 0);
                userKey = FileCache.readCache(getActivity(), "user_key", false, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }


            // A value of 0 means there is no cache file, so no time is added to the message.
            // Otherwise the time is formatted as MM/dd/yyyy HH:mm:ss in the device locale and
            // appended after " - " on large screens or on a new line elsewhere.
            long cacheLastModified = FileCache.cacheLastModified(rootView.getContext(), this.config.allSocialUrl, true);
            String lastUpdateMessage = "";

            if (cacheLastModified != 0) {
                Date lastModifiedDate = new Date(cacheLastModified);

                DateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());

                String formattedDate = format.format(lastModifiedDate);
                lastUpdateMessage += (AppUtils.isLargeScreen(rootView.getContext())) ? " - " + this.getString(R.string.last_update) + formattedDate : "\n" + this.getString(R.string.last_update) + formattedDate;
            }

            // The snackbar is built on every resume but shown only on the two offline paths below.
            // Being indefinite, it stays until the OK action dismisses it.
            snackbar = Snackbar.make(getActivity().findViewById(R.id.frame),
                    this.getString(R.string.no_internet) + lastUpdateMessage,
                    Snackbar.LENGTH_INDEFINITE);

            snackbar.getView().setBackgroundColor(Color.BLACK);
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);

            snackbar.setAction(this.getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });

            // Online, no snackbar is shown; the answer arrives in onResponse.
            if (NetworkUtil.isOnline(rootView.getContext())) {
                httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.config.requestCode9, this.config.allSocialUrl, userId, userKey, HttpRequestTask.CACHE_MAX_AGE);
            } else if (FileCache.isCached(rootView.getContext(), this.config.allSocialUrl, true)) {
                // Offline: fall back to the cached response whatever its age
                snackbar.show();
                httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.config.requestCode9, this.config.allSocialUrl, userId, userKey, HttpRequestTask.CACHE_ANY_AGE);
            } else {
                snackbar.show();
                noInternetLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast works only while the application object is a Config. Every later request reads
        // its URL and request code from it.
        rootView = inflater.inflate(R.layout.fragment_all_social, container, false);
        setHasOptionsMenu(true);
        this.config = (Config) rootView.getContext().getApplicationContext();

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMain);

        // Views are null-checked only here; the other methods use progressBar, noInternetLayout
        // and recyclerView without checks.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColorCompat(rootView.getContext(), R.color.school_secondary), PorterDuff.Mode.SRC_ATOP);
        }

        noInternetLayout = (LinearLayout) rootView.findViewById(R.id.internet_news);
        if (noInternetLayout != null)
            noInternetLayout.setVisibility(View.GONE);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        if (recyclerView != null) {
            // Large screens get a staggered grid, with three columns when the display is rotated
            // and two otherwise. Other screens get a single vertical list. onResponse may replace
            // this grid when few items arrive.
            if (AppUtils.isLargeScreen(rootView.getContext())) {
                (recyclerView).setHasFixedSize(true);
                if (AppUtils.isDisplayRotated(rootView.getContext())) {
                    layoutManager = new StaggeredGridLayoutManager(3, LinearLayoutManager.VERTICAL);
                } else {
                    layoutManager = new StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL);

                }
                recyclerView.setLayoutManager(layoutManager);
            } else {
                (recyclerView).setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(rootView.getContext());
                recyclerView.setLayoutManager(layoutManager);
            }
        }

        return rootView;
    }

    @Override
    public void onResponse(HashMap<String, Object> result) {
        try {
            // Both indicators are hidden for any callback, before the request id is checked.
            // Casting request_id to int throws when the key is missing; that exception, like a
            // JSON parse failure, ends in the catch below and leaves the list unchanged.
            progressBar.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.GONE);

            if (result != null && (int) result.get("request_id") == this.config.requestCode9 && isAdded()) {
                // An error result is shown as its value followed by the http_error string, in a
                // long white snackbar over the list. The list keeps its previous content.
                if (result.containsKey("error")) {
                    Snackbar snackbar = Snackbar.make(recyclerView, result.get("error") + this.getString(R.string.http_error), Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(Color.WHITE);
                    snackbar.show();
                } else {
                    // The body must be a JSON object whose "response" field is an array of
                    // objects. Each object becomes a HashMap for FeedAdapter, in array order, and
                    // an empty array gives an empty adapter.
                    JsonObject body = new JsonParser().parse(result.get("body").toString()).getAsJsonObject();
                    JsonArray response = body.get("response").getAsJsonArray();
                    ArrayList<HashMap<String, Object>> items = new ArrayList<>();

                    for (int i = 0; i < response.size(); i++) {
                        items.add(new Gson().fromJson(response.get(i).getAsJsonObject(), HashMap.class));
                    }

                    // Few items on a large screen: one column per item
                    if (items.size() < 3 && items.size() > 0 && AppUtils.isLargeScreen(rootView.getContext())) {
                        // For example, two items give a two-column grid. Both rotation branches
                        // build the same manager, and with three or more items the grid from
                        // onCreateView stays.
                        recyclerView.setHasFixedSize(true);

                        if (AppUtils.isDisplayRotated(rootView.getContext())) {
                            layoutManager = new StaggeredGridLayoutManager(items.size(), LinearLayoutManager.VERTICAL);
                        } else {
                            layoutManager = new StaggeredGridLayoutManager(items.size(), LinearLayoutManager.VERTICAL);
                        }

                        recyclerView.setLayoutManager(layoutManager);
                    }

                    // A new adapter replaces the whole list on every successful response.
                    FeedAdapter adapter = new FeedAdapter(items, getContext());
                    recyclerView.setAdapter(adapter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause schedules this fragment's removal from the activity's fragment manager, so
        // it is detached once the user leaves it.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }
}
