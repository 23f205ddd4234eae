/*
 * Shows the user's news from config.myNewsUrl, with a search box that narrows the cards by title,
 * content or formatted start date. Credentials come from the cached "user_id" and the stored
 * session token and fall back to "PUBLIC". onResume, swipe-to-refresh and the offline-only refresh
 * item each start an HttpRequestTask with this fragment as its callback. onResponse accepts
 * answers tagged requestCode23, chooses a grid or a list from screen size and result count, and
 * installs a NewsAdapter plus a search watcher. A "401" error makes the host MelvoNorActivity log
 * in again and queue a retry, so the host has to be that activity.
 */
package com.melvonor.appschov2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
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
import com.melvonor.appschov2.mActivity.MelvoNorActivity;
import com.melvonor.appschov2.mClass.AgendaFilterWatcher;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.BundleHelper;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.HttpRequestTask;
import com.melvonor.appschov2.mClass.NetworkUtil;
import com.melvonor.appschov2.mClass.ValueCallback;
import com.melvonor.appschov2.util.Config;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Callback target for HttpRequestTask: each task built here hands its result map to onResponse.
 */
@SuppressWarnings("ALL")
public class NewsFragment2 extends android.support.v4.app.Fragment implements ValueCallback<HashMap<String, Object>> {

    private View rootView;
    private ProgressBar progressBar;
    private EditText searchField;
    private RecyclerView recyclerView;
    private AppCompatTextView noPostText;
    private Config config;
    private LinearLayout offlineLayout;
    private Context context;
    private Snackbar snackbar;
    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * Shared by onCreateView, onResponse and the search watcher. onResponse may replace it, and
     * the watcher receives whichever instance is current when the watcher is built.
     */
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Kept so onResponse can remove the previous watcher before adding a new one; otherwise each
     * response would stack another watcher on the search field.
     */
    private AgendaFilterWatcher searchWatcher;
    /**
     * Request credentials, reset to "PUBLIC" before every cache read in loadNews and onResume.
     */
    private String userId = "PUBLIC";
    private String accessKey = "PUBLIC";

    /**
     * Runs on swipe-to-refresh. If the user id is read but the token read fails, the request goes
     * out with the real user id and a "PUBLIC" token. snackbar is only assigned in onResume(), so onResume()
     * must run before this.
     */
    private void loadNews() {
        // A fresh task is made on each refresh because an AsyncTask instance can be executed only
        // once.
        HttpRequestTask myNewsTask = new HttpRequestTask(this);
        userId = "PUBLIC";
        accessKey = "PUBLIC";

        // If readCache throws, neither field changes, so both stay "PUBLIC".
        try {
            userId = FileCache.readCache(getActivity(), "user_id", false, 0L);
            accessKey = Config.readSessionToken(getActivity());
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        //checks if there is connection
        if (NetworkUtil.isOnline(context)) {
            //hides warning
            snackbar.dismiss();

            //calls data service
            myNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    config.requestCode23,
                    config.myNewsUrl,
                    userId,
                    accessKey,
                    HttpRequestTask.CACHE_MAX_AGE
            );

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
        rootView = inflater.inflate(R.layout.fragment_news, container, false);

        //enables the options menu for this fragment
        setHasOptionsMenu(true);

        //gets context
        context = rootView.getContext();

        //get activity's config instance
        config = (Config) context.getApplicationContext();

        /*
            Initializing variables
         */

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMain);

        // The view starts in the loading state: spinner shown, offline panel hidden and search box
        // shown until an answer or onResume decide otherwise.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        offlineLayout = (LinearLayout) rootView.findViewById(R.id.internet_news);
        if (offlineLayout != null) {
            offlineLayout.setVisibility(View.GONE);
        }
        searchField = (EditText) rootView.findViewById(R.id.search);
        if (searchField != null) {
            searchField.setVisibility(View.VISIBLE);
        }

        noPostText = (AppCompatTextView) rootView.findViewById(R.id.no_post);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        if (recyclerView != null) {
            // Large screens get a staggered grid with 3 columns when AppUtils.isDisplayRotated is
            // true and 2 otherwise; the second argument 1 is StaggeredGridLayoutManager.VERTICAL.
            // Other screens get a vertical list. onResponse may change the column count to fit the
            // number of results.
            if (AppUtils.isLargeScreen(rootView.getContext())) {
                recyclerView.setHasFixedSize(true);
                if (AppUtils.isDisplayRotated(rootView.getContext())) {
                    layoutManager = new StaggeredGridLayoutManager(3, 1);

                } else {
                    layoutManager = new StaggeredGridLayoutManager(2, 1);
                }
                recyclerView.setLayoutManager(layoutManager);

            } else {
                recyclerView.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(rootView.getContext());
                recyclerView.setLayoutManager(layoutManager);
            }
        }

        //returns layout
        return rootView;
    }

    /**
     * The refresh action is shown only while offline. Online loads happen in onResume() and on swipe.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        //shows/hides refresh button
        if (NetworkUtil.isOnline(rootView.getContext())) {
            menu.findItem(R.id.action_data_refresh).setVisible(false);
        } else {
            menu.findItem(R.id.action_data_refresh).setVisible(true);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Only responses whose "request_id" equals requestCode23 are handled, and only while isAdded() is
     * true. A missing id makes the int cast throw, and the outer catch swallows it.
     */
    @Override
    public void onResponse(HashMap<String, Object> result) {

        try {

            // The spinner and offline panel are cleared for every answer before it is classified.
            progressBar.setVisibility(View.GONE);
            offlineLayout.setVisibility(View.GONE);

            //checks whenever the response already exists
            if (result != null) {
                //checks if response is valid
                if (((int) result.get("request_id")) == config.requestCode23 && isAdded()) {
                    //checks for possible errors
                    if (result.containsKey("error")) {
                        // For any error, the no-posts text is shown, search is hidden and the
                        // swipe spinner stops. Only an error value equal to the string "401" gets
                        // further handling.
                        noPostText.setVisibility(View.VISIBLE);
                        searchField.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);

                        if (result.get("error").equals("401")) {
                            // Falls back to "PUBLIC" when no user id is cached.
                            String username = "PUBLIC";

                            try {
                                username = FileCache.readCache(getActivity(), "user_id", false, 0L);
                            } catch (FileNotFoundException e1) {
                                e1.printStackTrace();
                            }

                            // A login starts only when the activity's user info task is not
                            // RUNNING, so overlapping 401 answers share one login, while the retry
                            // below is queued either way. The login runs on SERIAL_EXECUTOR with
                            // the stored password and CACHE_DISABLED. A host that is not a
                            // MelvoNorActivity makes the cast throw, and the outer catch swallows
                            // it.
                            if (!((MelvoNorActivity) getActivity()).getUserInfoTask().getStatus().equals(AsyncTask.Status.RUNNING)){
                                ((MelvoNorActivity) getActivity()).initUserInfoTask();
                                ((MelvoNorActivity) getActivity()).getUserInfoTask().executeOnExecutor(
                                        AsyncTask.SERIAL_EXECUTOR,
                                        config.getRequestCode1(),
                                        config.getLoginUrl(),
                                        username,
                                        Config.readUserPassword(getActivity()),
                                        HttpRequestTask.CACHE_DISABLED
                                );
                            }

                            // The activity sends this fetch once the login task's answer has
                            // cached the new session token.
                            HttpRequestTask myNewsTask = new HttpRequestTask(this);

                            //requests the news again after the login
                            ((MelvoNorActivity) getActivity()).retryAfterLogin(
                                    myNewsTask,
                                    config.requestCode23,
                                    config.myNewsUrl,
                                    username,
                                    Config.readSessionToken(getActivity()),
                                    HttpRequestTask.CACHE_MAX_AGE
                            );

                        }
                    } else {
                        // On success, the no-posts text is hidden and search shown. The body must
                        // be a JSON object whose "response" member is an array;
                        // Config.filterNewsItems turns it into one map per card.
                        noPostText.setVisibility(View.GONE);
                        searchField.setVisibility(View.VISIBLE);
                        //gets the response array from the body
                        com.google.gson.JsonArray newsResponse = new com.google.gson.JsonParser().parse(result.get("body").toString()).getAsJsonObject().get("response").getAsJsonArray();
                        //array list that keeps news cards HashMaps
                        ArrayList<HashMap<String, String>> newsList = Config.filterNewsItems(newsResponse);

                        //Text from search field
                        String query = searchField.getText().toString();

                        //closes swipe refresh
                        swipeRefresh.setRefreshing(false);

                        // With text already in the search box, the new list is filtered before it
                        // is shown, so a refresh keeps the user's search.
                        if (!query.isEmpty()) {
                            Log.i(logTag, "heelllo");
                            ArrayList<HashMap<String, String>> filteredList = new ArrayList<>();
                            // Start dates arrive in the form "yyyy-MM-dd HH:mm:ss Z" and are
                            // turned into the locale's long date, so the query is matched against
                            // that long-date text rather than the raw timestamp.
                            DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());

                            for (int index = 0; index < newsList.size(); index++) {
                                //title from news cards
                                String titleResponse = newsList.get(index).get("title");
                                // The same two literal sequences are replaced in title and content
                                // before matching. A card without a title or content throws here,
                                // and the outer catch then abandons the whole response.
                                titleResponse = titleResponse.replace("\\u0026", " &");
                                titleResponse = titleResponse.replace("#65279;", " ");

                                //content from news cards
                                String contResponse = newsList.get(index).get("content");
                                contResponse = contResponse.replace("\\u0026", " &");
                                contResponse = contResponse.replace("#65279;", " ");

                                //start date of the news card
                                String dateString = "";

                                // A missing or unparsable "start" leaves dateString empty, so that
                                // card can match only on title or content.
                                if (newsList.get(index).containsKey("start")) {
                                    try {
                                        dateString = formatter.format(dateFormat.parse(newsList.get(index).get("start")));

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                //Checks if title contains the search field text (not sensitive)
                                if (Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(titleResponse).find()) {
                                    // The checks go title, then content, then date, and stop at
                                    // the first match, so a card is added at most once.
                                    // Pattern.quote makes the query literal and CASE_INSENSITIVE
                                    // ignores case: the query "exam" matches the title "Final
                                    // Exam", while "a.b" matches only "a.b" and not "axb".
                                    filteredList.add(newsList.get(index));

                                } else {
                                    //Checks if content contains the search field text (not sensitive)
                                    if (Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(contResponse).find()) {
                                        filteredList.add(newsList.get(index));

                                    } else {
                                        //Checks if start date contains the search field text (not sensitive)
                                        if (dateString.length() > 1) {
                                            // The date is tried only when its text is longer than
                                            // one character.
                                            if (Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(dateString).find()) {
                                                filteredList.add(newsList.get(index));
                                            }
                                        }
                                    }
                                }
                            }

                            // On a large screen, one or two matches give a grid with exactly that
                            // many columns (2 matches, 2 columns; 1 match, 1 column). Zero or
                            // three or more matches get the usual 3 or 2 columns. On other screens
                            // the list manager from onCreateView stays.
                            if (filteredList.size() < 3 && filteredList.size() > 0) {
                                if (AppUtils.isLargeScreen(rootView.getContext())) {
                                    recyclerView.setHasFixedSize(true);
                                    layoutManager = new StaggeredGridLayoutManager(filteredList.size(), 1);
                                    recyclerView.setLayoutManager(layoutManager);
                                }
                            } else if (AppUtils.isLargeScreen(rootView.getContext())) {
                                recyclerView.setHasFixedSize(true);
                                if (AppUtils.isDisplayRotated(rootView.getContext())) {
                                    layoutManager = new StaggeredGridLayoutManager(3, 1);
                                } else {
                                    layoutManager = new StaggeredGridLayoutManager(2, 1);
                                }
                                recyclerView.setLayoutManager(layoutManager);
                            }

                            // Filtered results pass the query on to the adapter and are not
                            // wrapped in AnimatedAdapter.
                            NewsAdapter news = new NewsAdapter(filteredList, context, query);

                            recyclerView.setAdapter(news);

                        } else {
                            // The same column rule as the filtered branch, applied to the full
                            // list's size.
                            if (newsList.size() < 3 && newsList.size() > 0) {
                                if (AppUtils.isLargeScreen(rootView.getContext())) {
                                    recyclerView.setHasFixedSize(true);
                                    layoutManager = new StaggeredGridLayoutManager(newsList.size(), 1);
                                    recyclerView.setLayoutManager(layoutManager);
                                }
                            } else {
                                if (AppUtils.isLargeScreen(rootView.getContext())) {
                                    recyclerView.setHasFixedSize(true);
                                    if (AppUtils.isDisplayRotated(rootView.getContext())) {
                                        layoutManager = new StaggeredGridLayoutManager(3, 1);

                                    } else {
                                        layoutManager = new StaggeredGridLayoutManager(2, 1);
                                    }
                                    recyclerView.setLayoutManager(layoutManager);
                                }
                            }

                            Log.i(logTag, "heh" + newsList.toString());

                            // The unfiltered list is wrapped so its cards animate in, with the
                            // duration taken from R.integer.small_img.
                            NewsAdapter news = new NewsAdapter(newsList, rootView.getContext());
                            AnimatedAdapter animated = new AnimatedAdapter(news);
                            animated.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
                            animated.setDuration(getResources().getInteger(R.integer.small_img));
                            recyclerView.setAdapter(animated);

                            // Diagnostic logging only; it does not change the view.
                            Log.i(logTag, "mRecyclerview height" + recyclerView.getHeight());

                            Log.i(logTag, recyclerView.isShown() + "/// " + recyclerView.getVisibility() + "///" + news.getItemCount() + "/// " + animated.getItemCount());
                        }

                        //adds listener to search field for filtering
                        searchField.removeTextChangedListener(searchWatcher);
                        // A new watcher is built for every response with the full, unfiltered
                        // newsList and the current layoutManager, so later typing filters the
                        // latest data.
                        searchField.addTextChangedListener(
                                searchWatcher = new AgendaFilterWatcher(
                                        getContext(),
                                        rootView,
                                        recyclerView,
                                        searchField,
                                        layoutManager,
                                        newsList));
                    }
                }
            } else {
                // A null result stops the swipe spinner. Offline, the offline panel is shown and
                // search hidden; online, the list is left as it was.
                swipeRefresh.setRefreshing(false);
                //shows error warning
                if (!NetworkUtil.isOnline(rootView.getContext())) {
                    offlineLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    searchField.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and the swipe spinner is stopped so the gesture can be
            // used again.
            e.printStackTrace();
            swipeRefresh.setRefreshing(false);
        }

    }

    /**
     * The refresh item reads credentials the same way loadNews does. Online it hides itself,
     * dismisses the warning and fetches with CACHE_MAX_AGE; offline it only shows the warning. It
     * needs the snackbar from onResume, and it returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //checks for action button click
        if (item.getItemId() == R.id.action_data_refresh) {
            HttpRequestTask myNewsTask = new HttpRequestTask(this);
            String sessionToken = "PUBLIC";
            String username = "PUBLIC";

            try {
                username = FileCache.readCache(getActivity(), "user_id", false, 0L);
                sessionToken = Config.readSessionToken(getActivity());
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }

            //checks if there is connection
            if (NetworkUtil.isOnline(context)) {
                item.setVisible(false);

                //hides warning
                snackbar.dismiss();

                //updates the file cache
                myNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        config.requestCode23,
                        config.myNewsUrl,
                        username,
                        sessionToken,
                        HttpRequestTask.CACHE_MAX_AGE
                );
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

        //analytics event
        if ("YOUR_COUNTLY_APP_KEY" != null) {
            // The string literal is never null, so each resume records one "news" event with the
            // Countly shared instance and logs its user data.
            ly.count.android.sdk.Countly.sharedInstance().recordEvent("news", 1);
            Log.i("Countly", ly.count.android.sdk.Countly.userData.toString());
        }

        Log.i(logTag, "onresume");

        // Tints the spinner with the theme's accent color; SRC_ATOP keeps the drawable's shape and
        // replaces its color.
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColorAccent(rootView.getContext()), PorterDuff.Mode.SRC_ATOP);

        //checks when file was last updated
        long cacheDate = FileCache.cacheLastModified(context, config.myNewsUrl, true);

        //formats date
        final String dateString = BundleHelper.formatLastUpdate(context, cacheDate);

        // The listener calls loadNews, which needs the snackbar assigned a few lines below. That
        // is harmless because a swipe can only be handled after onResume returns.
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadNews();
                    }
                }
        );

        //creates warning
        snackbar = Snackbar.make(recyclerView, getString(R.string.no_internet) + dateString, Snackbar.LENGTH_INDEFINITE);
        // The indefinite duration above keeps the warning until OK or a
        // later online load dismisses it. The text includes the cache's last-update time.
        snackbar.getView().setBackgroundColor(Color.BLACK);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        // The OK action only dismisses the warning; it triggers no reload.
        snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });

        // As in loadNews, the user id and token stay "PUBLIC" when no user id is cached. Any other
        // error shows the offline layout, and no fetch is made.
        userId = "PUBLIC";
        accessKey = "PUBLIC";

        // A fresh task is needed on every resume because an AsyncTask instance can be executed
        // only once.
        HttpRequestTask myNewsTask = new HttpRequestTask(this);

        try {
            userId = FileCache.readCache(getActivity(), "user_id", false, 0L);
            accessKey = Config.readSessionToken(getActivity());
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        // Every resume sends a request, so returning to this fragment always reloads. Online the
        // request uses CACHE_MAX_AGE; offline with a cached file it shows the warning and uses
        // CACHE_ANY_AGE, so a cached copy of any age is accepted.
        try {

            //checks if there is connection
            if (NetworkUtil.isOnline(context)) {
                //requests data update
                Log.i(logTag, "on resume get call");
                myNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        config.requestCode23,
                        config.myNewsUrl,
                        userId,
                        accessKey,
                        HttpRequestTask.CACHE_MAX_AGE);

            } else if (FileCache.isCached(context, config.myNewsUrl, true)) {
                //shows warning
                snackbar.show();

                //requests cached data
                myNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        config.requestCode23,
                        config.myNewsUrl,
                        userId,
                        accessKey,
                        HttpRequestTask.CACHE_ANY_AGE);

            } else {
                //shows warning
                snackbar.show();
                // Offline with nothing cached, no task runs, so the offline panel replaces the
                // spinner and the search box is hidden right away.
                offlineLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                searchField.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // On failure the offline panel is shown instead of a spinner that would never stop.
            e.printStackTrace();
            offlineLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            searchField.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Nothing is released here. Tasks still running can call onResponse later, where isAdded
        // decides whether the answer is applied.
        super.onPause();
    }
}
