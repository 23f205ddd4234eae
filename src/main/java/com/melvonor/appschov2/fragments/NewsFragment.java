/*
 * Shows a list of news items fetched over HTTP, lets the user search it, and falls back to cached
 * data or an offline screen when there is no network. onCreateView inflates the views and picks
 * either a single-column list or a staggered grid. onResume builds the offline snackbar and starts
 * a request, and swipe or menu refreshes start the same request. Every request uses the same
 * request code and URL, so all answers arrive in onResponse. That method shows an error, or
 * filters the parsed items by the current search text, or attaches a fresh animated adapter. After
 * each successful answer, the full item list is handed to a text watcher that filters on later
 * edits.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvonor.appschov2.adapters.NewsAdapter;
import com.melvonor.appschov2.animation.AnimatedAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AgendaFilterWatcher;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.BundleHelper;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.HttpRequestTask;
import com.melvonor.appschov2.mClass.NetworkUtil;
import com.melvonor.appschov2.mClass.ValueCallback;
import com.melvonor.appschov2.util.Config;
import com.google.gson.JsonParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Acts as the callback for HttpRequestTask. onResponse reads the answer map's "request_id" key and
 * then either its "error" or its "body" key.
 */
public class NewsFragment extends Fragment implements ValueCallback<HashMap<String, Object>> {
    private RecyclerView recyclerView;
    /**
     * The simple class name, used as the log tag.
     */
    private String tag=getClass().getSimpleName();
    private View rootView;
    private ProgressBar progressBar;
    private Config config;
    private EditText searchEdit;
    private Context context;
    /**
     * Replaced whenever onResponse recomputes the column count. The instance current at the end of
     * a successful answer is also handed to the search watcher.
     */
    private RecyclerView.LayoutManager layoutManager;
    private Snackbar noInternetSnackbar;
    private LinearLayout internetLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Kept so that the previous watcher can be removed before a new one is attached. It is null
     * until the first successful answer.
     */
    private AgendaFilterWatcher searchWatcher;

    // Required empty public constructor
    public NewsFragment() {
    }

    /**
     * Shares request code 5 and the news URL with the menu refresh, so responses from either land
     * in onResponse alike. noInternetSnackbar is created in onResume(), so that method must have run
     * before this is called.
     */
    private void refreshNews () {
        // A new task is made on each call, because an AsyncTask instance can be executed only
        // once.
        HttpRequestTask httpRequestTask = new HttpRequestTask(this);
        if (NetworkUtil.isNetworkAvailable(context)) {
            noInternetSnackbar.dismiss();
            httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    config.requestCode5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_MAX_AGE);
        } else {
            // When offline no response will arrive, so the swipe spinner is stopped here instead
            // of in onResponse.
            swipeRefresh.setRefreshing(false);
            noInternetSnackbar.show();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because onResponse and onResume anchor snackbars on this view and read
        // its context.
        rootView = inflater.inflate(R.layout.fragment_news, container,false);
        // Makes the framework call onCreateOptionsMenu, which decides whether the refresh item is
        // visible.
        setHasOptionsMenu(true);
        context=rootView.getContext();
        // Requires the application object to be a Config. Any other type throws ClassCastException
        // here.
        config = (Config) context.getApplicationContext();

        // The spinner stays visible until onResponse or one of the offline branches hides it.
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMain);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        //view internetLayout
        internetLayout = (LinearLayout) rootView.findViewById(R.id.internet_news);
        if (internetLayout != null) {
            internetLayout.setVisibility(View.GONE);
        }

        // Get searchView
        searchEdit = (EditText) rootView.findViewById(R.id.search);
        if (searchEdit != null) {
            searchEdit.setVisibility(View.VISIBLE);
        }

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        if (recyclerView != null) {
            // Large screens get a staggered grid with 3 columns when isDisplayRotated is true and
            // 2 columns otherwise. Other screens get a single-column list. onResponse repeats this
            // choice but narrows the grid when there are only one or two items.
            if(AppUtils.isLargeScreen(rootView.getContext())){
                // Large screen
                recyclerView.setHasFixedSize(true);
                if (AppUtils.isDisplayRotated(rootView.getContext())) {
                    layoutManager = new StaggeredGridLayoutManager(3,StaggeredGridLayoutManager.VERTICAL);
                }else {
                    layoutManager = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
                }
                recyclerView.setLayoutManager(layoutManager);
            }else {
                // Small Screen
                recyclerView.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(rootView.getContext());
                recyclerView.setLayoutManager(layoutManager);
            }
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The refresh item is shown only while offline. While online, refreshing goes through the
        // swipe gesture.
        if (NetworkUtil.isNetworkAvailable(rootView.getContext())) {
            menu.findItem(R.id.action_data_refresh).setVisible(false);
        }else {
            menu.findItem(R.id.action_data_refresh).setVisible(true);
        }
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public void onResponse(HashMap<String, Object> response) {
        /** http request callback. Here you have localised your data, now select what layout you
         * need to display the data
         */
        try {
            // Runs for every answer, including ones ignored below, so the loading indicator and
            // offline screen are hidden as soon as any response arrives.
            progressBar.setVisibility(View.GONE);
            internetLayout.setVisibility(View.GONE);

            if (response!=null) {

                // Unboxing the id throws if the key is missing. The outer catch then only stops
                // the refresh spinner.
                if ((int)response.get("request_id")==config.requestCode5) {

                    // Skips answers that arrive after the fragment is detached, because getString
                    // and getResources below need an attached fragment.
                    if(isAdded()) {

                        if (response.containsKey("error")) {

                            // The text is the error value followed by the http_error string. The
                            // list already on screen is left unchanged.
                            Snackbar noNewsSnackbar = Snackbar.make(rootView, response.get("error") +getString(R.string.http_error), Snackbar.LENGTH_LONG);
                            noNewsSnackbar.getView().setBackgroundColor(Color.WHITE);
                            noNewsSnackbar.show();
                            swipeRefresh.setRefreshing(false);

                        }else {
                            JsonParser jsonParser = new JsonParser();

                            // Expects the body to be a JSON object whose "response" member is an
                            // array. Any other shape throws and falls into the outer catch.
                            // Config.filterNewsItems turns the array into string maps.
                            ArrayList<HashMap<String, String>> items = Config.filterNewsItems(jsonParser.parse(response.get("body").toString()).getAsJsonObject().get("response").getAsJsonArray());

                            // Search text typed before this answer arrived is applied to the new
                            // data right away.
                            String query = searchEdit.getText().toString();
                            swipeRefresh.setRefreshing(false);

                            // An empty query shows every item with the entrance animation. A
                            // non-empty query shows only the matches, without the animation, and
                            // passes the query to the adapter.
                            if(!query.isEmpty()) {
                                Log.i(tag,"heelllo");
                                ArrayList<HashMap<String, String>> filteredItems = new ArrayList<HashMap<String, String>>();
                                // The start date is rendered in the default locale's long date
                                // style, so a query can match the date as it reads on screen
                                // rather than the raw JSON form.
                                DateFormat dateBlogFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
                                // An item is kept if the query occurs in its title, else in its
                                // content, else in its formatted date, so each item is added at
                                // most once. Pattern.quote makes the query literal, so a dot or a
                                // bracket matches only itself, and case is ignored. The replace
                                // calls change only the local copies used for matching, not the
                                // stored items.
                                for (int i=0; i<items.size(); i++) {
                                    // Prepares filter
                                    String title = items.get(i).get("title").replace("\\u0026", " &").replace("#65279;", " ");
                                    // Every item needs both a "title" and a "content" value. A
                                    // missing one throws here, and the outer catch abandons the
                                    // whole answer.
                                    String body = items.get(i).get("content").replace("\\u0026", " &").replace("#65279;", " ");
                                    String date;
                                    if (items.get(i).containsKey("start")) {
                                        try {
                                            // Parses the Date from JSON to readable Date
                                            date = dateBlogFormat.format(formatter.parse(items.get(i).get("start")));
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                            // An unparseable start value leaves the date empty.
                                            // The length check below then skips it, so that item
                                            // can match only on title or content.
                                            date = "";
                                        }
                                    } else {
                                        date="";
                                    }
                                    // Adds item if any of the fields match the input.
                                    if (Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(title).find()) {
                                        filteredItems.add(items.get(i));
                                    }else if (Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(body).find()) {
                                        filteredItems.add(items.get(i));
                                    }else if (date.length()>1 && Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(date).find()) {
                                        filteredItems.add(items.get(i));
                                    }
                                }
                                // Layout manager is set depending on the size of the list
                                if (filteredItems.size() < 3 && filteredItems.size() > 0) {
                                    if (AppUtils.isLargeScreen(rootView.getContext())) {
                                        recyclerView.setHasFixedSize(true);
                                        layoutManager = new StaggeredGridLayoutManager(filteredItems.size(), StaggeredGridLayoutManager.VERTICAL);
                                        recyclerView.setLayoutManager(layoutManager);
                                    }
                                } else {
                                    if (AppUtils.isLargeScreen(rootView.getContext())) {
                                        recyclerView.setHasFixedSize(true);
                                        if (AppUtils.isDisplayRotated(rootView.getContext())) {
                                            layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                                        } else {
                                            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                                        }
                                        recyclerView.setLayoutManager(layoutManager);
                                    }
                                }

                                // Unlike the unfiltered path, this adapter is not wrapped in
                                // AnimatedAdapter.
                                NewsAdapter newsAdapter = new NewsAdapter(filteredItems, context, query);
                                recyclerView.setAdapter(newsAdapter);
                            }else {
                                // Sets the layout manager according with the size of the data array

                                if (items.size() < 3 && items.size() > 0) {
                                    // Applies the same column rule as the filtered branch, but to
                                    // the full item count.
                                    if (AppUtils.isLargeScreen(rootView.getContext())) {
                                        recyclerView.setHasFixedSize(true);
                                        layoutManager = new StaggeredGridLayoutManager(items.size(), StaggeredGridLayoutManager.VERTICAL);
                                        recyclerView.setLayoutManager(layoutManager);
                                    }
                                } else {
                                    if (AppUtils.isLargeScreen(rootView.getContext())) {
                                        recyclerView.setHasFixedSize(true);
                                        if (AppUtils.isDisplayRotated(rootView.getContext())) {
                                            layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                                        } else {
                                            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                                        }
                                        recyclerView.setLayoutManager(layoutManager);
                                    }
                                }
                                // Creates and animates the adapter.
                                Log.i(tag,"heh"+items.toString());
                                NewsAdapter newsAdapter = new NewsAdapter(items, rootView.getContext());
                                // Wraps the adapter in AnimatedAdapter, set up with a fast-out
                                // linear-in interpolator and the small_img integer resource as its
                                // duration.
                                AnimatedAdapter animatedAdapter = new AnimatedAdapter(newsAdapter);
                                animatedAdapter.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
                                animatedAdapter.setDuration( getResources().getInteger(R.integer.small_img));
                                recyclerView.setAdapter(animatedAdapter);
                                Log.i(tag,"mRecyclerview height"+recyclerView.getHeight());

                                Log.i(tag,recyclerView.isShown()+"/// "+recyclerView.getVisibility()+"///"+newsAdapter.getItemCount()+"/// "+animatedAdapter.getItemCount());
                            }

                            // The watcher receives the full unfiltered items, so later edits
                            // filter against every item, not the current matches.
                            // The watcher of the previous answer is removed first.
                            searchEdit.removeTextChangedListener(searchWatcher);
                            // The layoutManager passed here is the one just chosen above, so the
                            // watcher starts from the current column setup.
                            searchEdit.addTextChangedListener(searchWatcher = new AgendaFilterWatcher(getContext(), rootView,
                                    recyclerView, searchEdit, layoutManager, items));

                        }


                    }
                }
            } else {
                // A null response stops the spinner. The offline screen is shown only when the
                // network is also down; otherwise the current list stays.
                swipeRefresh.setRefreshing(false);

                if (!NetworkUtil.isNetworkAvailable(rootView.getContext())) {
                    //load no internet layout
                    internetLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    searchEdit.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any failure above, such as unexpected JSON or missing keys, ends here. Only the
            // refresh spinner is reset.
            e.printStackTrace();
            swipeRefresh.setRefreshing(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends the same request as refreshNews, and also hides the menu item once the request is
        // sent. When offline, the item stays visible and the snackbar reappears. This path never
        // touches the swipe spinner.
        if (item.getItemId()==R.id.action_data_refresh) {

            HttpRequestTask httpRequestTask = new HttpRequestTask(this);
            if (NetworkUtil.isNetworkAvailable(context)) {
                item.setVisible(false);
                noInternetSnackbar.dismiss();
                httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        config.requestCode5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_MAX_AGE);
            } else {
                noInternetSnackbar.show();
            }

        }
        // Returns the superclass result for every item, including the refresh item.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Tracks the visited page with Countly
        String pageView = "news";
        if ("YOUR_COUNTLY_APP_KEY" != null) {
            // Records one "news" event each time the fragment resumes.
            ly.count.android.sdk.Countly.sharedInstance().recordEvent(pageView,1);
            Log.i("Countly", ly.count.android.sdk.Countly.userData.toString());
        }


        Log.i(tag,"onresume");

        // Set the color of the progress bar
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColorAccent(rootView.getContext()), PorterDuff.Mode.SRC_ATOP);

        // The modification time of the cached news response, formatted into the offline snackbar's
        // text as the last update time.
        long cacheLastModified = FileCache.cacheLastModified(context, config.newsUrl,true);
        String snackbarTime = BundleHelper.formatLastUpdate(context,cacheLastModified);



        // refreshNews needs noInternetSnackbar. The snackbar is created a few lines below, before
        // the main thread can deliver any swipe.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNews();
            }
        });

        // Rebuilt on every resume so that its text carries the current cache time.
        // LENGTH_INDEFINITE keeps it on screen until it is dismissed.
        noInternetSnackbar = Snackbar.make(recyclerView, getString(R.string.no_internet)+ snackbarTime, Snackbar.LENGTH_INDEFINITE);
        noInternetSnackbar.getView().setBackgroundColor(Color.BLACK);
        TextView textView = (TextView) noInternetSnackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        // The OK action only hides the snackbar.
        noInternetSnackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noInternetSnackbar.dismiss();
            }
        });

        // Runs the initial load on every resume. When online it fetches with CACHE_MAX_AGE. When
        // offline with a cache it loads with CACHE_ANY_AGE. When offline without a cache it shows
        // the offline screen and hides the search field.
        HttpRequestTask httpRequestTask = new HttpRequestTask(this);
        try {
            if (NetworkUtil.isNetworkAvailable(context)) {
                Log.i(tag,"on resume get call");
                httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        config.requestCode5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_MAX_AGE);
            } else {
                // is cached ?
                if (FileCache.isCached(context,config.newsUrl,true)) {
                    // Shown alongside the cached list, with the cache time in its text.
                    noInternetSnackbar.show();
                    // Loads the cache
                    httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            config.requestCode5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_ANY_AGE);
                } else {
                    //load no internet layout
                    noInternetSnackbar.show();
                    internetLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    searchEdit.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            // A failure while starting the request is handled like having no data: the offline
            // screen replaces the spinner and the search field.
            e.printStackTrace();
            //load no internet layout
            internetLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            searchEdit.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
