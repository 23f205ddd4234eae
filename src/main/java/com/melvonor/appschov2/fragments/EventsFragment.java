/*
 * Shows a searchable list of events fetched over HTTP, with cached data and an offline notice when
 * there is no connection. onCreateView inflates the layout and picks a single-column list on
 * phones or a two- or three-column staggered grid on large screens. onResume builds the offline
 * snackbar, shows a placeholder adapter and starts the request. onResponse parses the reply,
 * filters it by the search text and installs an EventsAdapter. The refresh menu item and the swipe
 * gesture both send the same request again, and both rely on onResume having created
 * offlineSnackbar.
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

import com.melvonor.appschov2.adapters.EventsAdapter;
import com.melvonor.appschov2.adapters.PlaceholderAdapter;
import com.melvonor.appschov2.animation.AnimatedAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.BundleHelper;
import com.melvonor.appschov2.mClass.EventFilterWatcher;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.HttpRequestTask;
import com.melvonor.appschov2.mClass.NetworkUtil;
import com.melvonor.appschov2.mClass.ValueCallback;
import com.melvonor.appschov2.util.Config;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

public class EventsFragment extends Fragment implements EasyPermissions.PermissionCallbacks, ValueCallback<HashMap<String, Object>> {
    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private String tag = getClass().getSimpleName();

    /**
     * Application object cast to Config; it supplies requestCode5 and newsUrl for every request,
     * and onResponse compares replies against requestCode5.
     */
    private Config config;
    private Context context;
    private View rootView;

    /**
     * Events adapter for the list currently shown, replaced on each successful response; it stays
     * null until the first one arrives.
     */
    private EventsAdapter adapter;
    private AppCompatTextView noPostText;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private EditText searchField;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout internetLayout;
    /**
     * Indefinite notice built in onResume whose text ends with the cache's last-modified time; the
     * refresh handlers show or dismiss it, so they need onResume to have run first.
     */
    private Snackbar offlineSnackbar;
    /**
     * Search listener registered by onResponse; it is kept so the next response can remove it
     * before adding a new one, leaving a single watcher on the field.
     */
    private EventFilterWatcher filterWatcher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_events, container, false);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
        context = rootView.getContext();
        // The cast requires the application class to be Config; any other application class throws
        // ClassCastException here.
        config = (Config) context.getApplicationContext();

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMain);
        if (progressBar != null) {
            // The spinner stays visible until onResponse or an offline branch of onResume hides
            // it.
            progressBar.setVisibility(View.VISIBLE);
        }

        internetLayout = (LinearLayout) rootView.findViewById(R.id.internet_events);
        if (internetLayout != null)
            internetLayout.setVisibility(View.GONE);

        searchField = (EditText) rootView.findViewById(R.id.search);
        if (searchField != null)
            searchField.setVisibility(View.VISIBLE);

        noPostText = ((AppCompatTextView) rootView.findViewById(R.id.no_post));

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.event_swipe_refresh_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        if (recyclerView != null) {
            // Large screens get 3 staggered columns when rotated and 2 otherwise; other screens
            // get a single vertical list. On large screens onResponse may later replace this
            // manager based on the item count.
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

    /**
     * Logged as granted. adapter is assigned by either branch of onResponse (addToCalendar reads
     * the event the last reminder click picked, whatever the list).
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(tag, "onPermissionsGranted:" + requestCode + ":" + perms.size());
        adapter.addToCalendar(rootView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The refresh item is visible only while offline, as judged each time the menu is built.
        MenuItem item = menu.findItem(R.id.action_data_refresh);
        item.setVisible(!(NetworkUtil.isConnected(rootView.getContext())));
    }

    @Override
    public void onResponse(HashMap<String, Object> data) {
        try {
            // These three resets run for every non-throwing response, including replies for other
            // request ids, before any field of data is read.
            progressBar.setVisibility(View.GONE);
            internetLayout.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);

            if (data != null) {
                // Responses for other request ids are ignored, and so are matching ones unless isAdded()
                // holds. The cast unboxes, so a missing request_id throws and lands in the outer
                // catch.
                if ((int) data.get("request_id") == config.requestCode5 && isAdded()) {
                    // getString and getResources below need an attached fragment, which the
                    // isAdded() test above guarantees.
                    if (data.containsKey("error")) {
                        Snackbar snackbar = Snackbar
                                .make(recyclerView, String.valueOf(data.get("error")) + getString(R.string.http_error), Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(Color.WHITE);
                        snackbar.show();
                        // The adapter is not changed here, so any earlier results stay in the list
                        // under the empty-list text.
                        noPostText.setVisibility(View.VISIBLE);
                    } else {
                        com.google.gson.JsonParser jsonParser = new com.google.gson.JsonParser();

                        // The body must be a JSON object whose "response" member is an array. Each
                        // element of type "event" becomes one string map.
                        final ArrayList<HashMap<String, String>> posts = Config.filterEventItems(jsonParser.parse(data.get("body").toString()).getAsJsonObject().get("response").getAsJsonArray());
                        // A non-empty search text sends the list through the filter below; an
                        // empty one shows every post.
                        final String query = searchField.getText().toString();

                        swipeRefresh.setRefreshing(false);
                        if (!query.isEmpty()) {
                            ArrayList<HashMap<String, String>> filteredPosts = new ArrayList<>();
                            // start and end must match the pattern yyyy-MM-dd HH:mm:ss Z. The
                            // output is the locale's long date form, so a date search matches that
                            // wording and not the raw value.
                            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
                            DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());

                            for (int i = 0; i < posts.size(); i++) {
                                // Both literal sequences are replaced, one by a space and
                                // ampersand and the other by a space, before matching. A post
                                // without title or content makes replace throw, and the outer
                                // catch then drops the whole response.
                                String title = (posts.get(i).get("title")).replace("\\u0026", " &").replace("#65279;", " ");
                                String content = (posts.get(i).get("content")).replace("\\u0026", " &").replace("#65279;", " ");
                                String location = "";

                                // location stays empty when the key is absent; the length test
                                // below also skips values of one character.
                                if (posts.get(i).containsKey("location"))
                                    location = posts.get(i).get("location");

                                String formatedDate = "";
                                try {
                                    // If start fails to parse, formatedDate stays empty, so only
                                    // title, content and location can match this post.
                                    Date initialDate = parser.parse(posts.get(i).get("start"));

                                    String endTime = "";
                                    if (posts.get(i).containsKey("end")) {
                                        Date endDate = parser.parse(posts.get(i).get("end"));
                                        // The end is appended only when it formats to a different
                                        // day than the start, so a one-day event shows one date
                                        // and a longer one shows start - end.
                                        if (!formatter.format(initialDate).equals(formatter.format(endDate)))
                                            endTime = " - " + formatter.format(endDate);
                                    }
                                    // If end fails to parse, this assignment is skipped and
                                    // formatedDate stays empty even though start parsed.
                                    formatedDate = formatter.format(initialDate) + endTime;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Logging only; the same date test is repeated in the chain below.
                                Log.i(tag, "real Date : " + formatedDate + "   query : " + query + "  bool" +
                                        " : " + Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(formatedDate).find());

                                // Pattern.quote makes the query literal, so characters like + or (
                                // are not regex syntax, and CASE_INSENSITIVE lets the query fair
                                // find Science Fair. The else-if chain adds each post at most
                                // once, testing title, content, date, then location.
                                if (Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(title).find()) {
                                    filteredPosts.add(posts.get(i));
                                } else if (Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(content).find()) {
                                    filteredPosts.add(posts.get(i));
                                } else if (Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(formatedDate).find()) {
                                    filteredPosts.add(posts.get(i));
                                    Log.i(tag, "addddd");
                                } else if (location.length() > 1 && Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(location).find()) {
                                    filteredPosts.add(posts.get(i));
                                }
                            }

                            // With 1 or 2 matches, a tablet gets exactly that many columns, so 2
                            // matches fill 2 columns. Zero matches or 3 or more fall back to 3
                            // columns in landscape or 2 in portrait. Phones keep the manager set
                            // in onCreateView(...).
                            if (filteredPosts.size() < 3 && filteredPosts.size() > 0) {
                                if (AppUtils.isLargeScreen(rootView.getContext())) {
                                    recyclerView.setHasFixedSize(true);
                                    layoutManager = new StaggeredGridLayoutManager(filteredPosts.size(), StaggeredGridLayoutManager.VERTICAL);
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

                            // This tests the full posts list, not filteredPosts, so the text stays
                            // hidden when posts exist but none match.
                            if (posts.size() == 0) {
                                noPostText.setVisibility(View.VISIBLE);
                            } else {
                                noPostText.setVisibility(View.GONE);
                            }

                            // The filtered list is not wrapped in AnimatedAdapter; it becomes the
                            // adapter field, which onPermissionsGranted uses.
                            EventsAdapter filteredAdapter = new EventsAdapter(filteredPosts, query, this);
                            adapter = filteredAdapter;
                            recyclerView.setAdapter(filteredAdapter);

                        } else {
                            // Same column rule as the filtered branch, applied to the full posts
                            // count.
                            if (posts.size() < 3 && posts.size() > 0) {
                                if (AppUtils.isLargeScreen(rootView.getContext())) {
                                    recyclerView.setHasFixedSize(true);
                                    layoutManager = new StaggeredGridLayoutManager(posts.size(), StaggeredGridLayoutManager.VERTICAL);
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

                            if (posts.size() == 0) {
                                noPostText.setVisibility(View.VISIBLE);
                            }

                            // The unfiltered adapter is wrapped in AnimatedAdapter with the
                            // small_img duration, while the adapter field keeps the inner
                            // EventsAdapter for the permission callback.
                            adapter = new EventsAdapter(posts, this);
                            AnimatedAdapter animatedAdapter = new AnimatedAdapter(adapter);
                            animatedAdapter.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
                            animatedAdapter.setDuration(getResources().getInteger(R.integer.small_img));
                            recyclerView.setAdapter(animatedAdapter);
                        }

                        // Each successful response's watcher replaces the last. It receives the full
                        // posts list, not the filtered one, together with the current layout
                        // manager.
                        searchField.removeTextChangedListener(filterWatcher);
                        filterWatcher = new EventFilterWatcher(this, rootView, recyclerView, searchField, layoutManager, posts);
                        searchField.addTextChangedListener(filterWatcher);
                    }
                }
            } else {
                // A null result while online changes nothing beyond the progress and no-internet
                // views hidden and the refresh spinner stopped above.
                if (!NetworkUtil.isConnected(rootView.getContext())) {
                    // Offline with no data: the no-internet layout is shown and the search field
                    // hidden, since there is nothing to filter.
                    internetLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    searchField.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            // Any failure while parsing or building the list is logged and swallowed, leaving
            // whatever the list showed before.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the refresh item is handled here; every item is also passed to the superclass.
        if (menuItem.getItemId() == R.id.action_data_refresh) {
            // A new task is made per click because an AsyncTask instance can be executed only
            // once.
            HttpRequestTask backgroundTask = new HttpRequestTask(this);
            if (NetworkUtil.isConnected(context)) {
                // Hidden once the request is sent; onCreateOptionsMenu shows it again only if the
                // menu is rebuilt while offline.
                menuItem.setVisible(false);
                offlineSnackbar.dismiss();
                // THREAD_POOL_EXECUTOR runs the request alongside other AsyncTasks instead of
                // queuing on the serial default. The two PUBLIC arguments sit where the feed
                // fragment passes a user id and session token, and CACHE_MAX_AGE is the limit used
                // whenever the device is online.
                backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.requestCode5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_MAX_AGE);
            } else {
                offlineSnackbar.show();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Swipe-to-refresh handler: the same request as the menu refresh, but offline it also stops
     * the spinner, because no task is started to reach onResponse.
     */
    private void loadEvents() {
        HttpRequestTask backgroundTask = new HttpRequestTask(this);
        if (NetworkUtil.isConnected(context)) {
            offlineSnackbar.dismiss();
            backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.requestCode5, config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_MAX_AGE);
        } else {
            swipeRefresh.setRefreshing(false);
            offlineSnackbar.show();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(tag, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // The settings dialog appears only when a permission was permanently denied, and it
        // carries the same requestCode.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new pub.devrel.easypermissions.AppSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.settings))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setRequestCode(requestCode)
                    .build()
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what routes the result to onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        //countly
        if ("YOUR_COUNTLY_APP_KEY" != null) {
            // Records one events view with the Countly SDK on every resume and logs its user data.
            ly.count.android.sdk.Countly.sharedInstance().recordEvent("events", 1);
            Log.i("Countly", ly.count.android.sdk.Countly.userData.toString());
        }

        // Registered on every resume; each new listener replaces the previous one.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEvents();
            }
        });

        // One task serves the two request branches below, each of which executes it once.
        HttpRequestTask backgroundTask = new HttpRequestTask(this);

        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColorAccent(rootView.getContext()),
                PorterDuff.Mode.SRC_ATOP);

        // Last-modified time of the cached response for newsUrl; after formatting it is appended
        // to the offline message.
        long timestamp = FileCache.cacheLastModified(context, config.newsUrl, true);
        String date = BundleHelper.formatDate(context, timestamp);

        // Placeholder items fill the list until onResponse installs the real adapter.
        recyclerView.setAdapter(new PlaceholderAdapter());

        // Rebuilt on every resume so its text carries the current cache time; LENGTH_INDEFINITE
        // keeps it visible until OK or a sent refresh dismisses it.
        offlineSnackbar = Snackbar
                .make(recyclerView, getString(R.string.no_internet) + date, Snackbar.LENGTH_INDEFINITE);
        //set the color of the snackbar
        offlineSnackbar.getView().setBackgroundColor(Color.BLACK);
        // The snackbar's own text view is found by the design library id so its text can be set to
        // white on the black background.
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
            // replaces the spinner and no request is sent.
            if (NetworkUtil.isConnected(context)) {
                backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.requestCode5,
                        config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_MAX_AGE);
            } else if (FileCache.isCached(context, config.newsUrl, true)) {
                offlineSnackbar.show();
                backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.requestCode5,
                        config.newsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_ANY_AGE);
            } else {
                offlineSnackbar.show();
                internetLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                searchField.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception, such as from the cache check, falls back to the same no-internet
            // state.
            e.printStackTrace();
            internetLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            searchField.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
