/*
 * Shows the associations feed (requestCode22 at associationsUrl) as an animated list of posts,
 * with pull-to-refresh and a refresh menu item for offline use. onResume installs a placeholder
 * list, builds the no-internet snackbar and starts an HttpRequestTask whose answer comes back to
 * onResponse; refreshFeed and the menu action send the same request again. onResponse handles a
 * 401 by asking MelvoNorActivity to log in again and retry, shows the no-post text for a 404 or a
 * null response, and for a body with posts chooses the grid and sets the adapter. The snackbar and
 * swipe listener exist only after onResume, and refreshFeed and onOptionsItemSelected rely on
 * that.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvonor.appschov2.adapters.FacebookAdapter;
import com.melvonor.appschov2.adapters.PlaceholderAdapter;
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
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Lists posts from feedUrl under requestId. Both values are fixed from Config when the view
 * is created, and responses with another request_id are ignored.
 */
public class FacebookFragment extends android.support.v4.app.Fragment implements ValueCallback<HashMap<String, Object>> {
    private String tag = this.getClass().getSimpleName();
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout noInternetLayout;
    private AppCompatTextView noPostText;
    private Snackbar snackbar;
    private Config config;
    private View rootView;

    private RecyclerView.LayoutManager layoutManager;
    /**
     * The view's context, saved in onCreateView and used for the network and cache checks after
     * that.
     */
    private Context context;
    private String feedUrl;
    private int requestId;

    /**
     * Runs on swipe-refresh. userId stays null if the cache read fails. The swipe spinner is
     * stopped here only when offline; online, it stops when onResponse gets the answer.
     */
    private void refreshFeed() {

        HttpRequestTask httpRequestTask = new HttpRequestTask(this);
        String userId = null;

        try {
            // userId stays null when the user_id cache file is missing, and the request is still
            // sent.
            userId = FileCache.readCache(getActivity(), "user_id", false, 0);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The key is the stored session token, unlike AllSocialFragment, which sends the cached
        // user_key.
        String userKey = Config.readSessionToken(getActivity());

        if (NetworkUtil.isOnline(this.context)) {
            snackbar.dismiss();
            // Any snackbar left from an offline attempt is dismissed before the request goes out.
            httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestId, feedUrl, userId, userKey, HttpRequestTask.CACHE_MAX_AGE);
        } else {
            swipeRefresh.setRefreshing(false);
            snackbar.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_facebook, container, false);
        setHasOptionsMenu(true);


        this.context = rootView.getContext();
        this.config = (Config) this.context.getApplicationContext();

        // These values are copied once; onResponse compares each answer's request_id with this
        // copy.
        this.requestId = this.config.requestCode22;
        this.feedUrl = this.config.associationsUrl;

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMain);

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        noPostText = (AppCompatTextView) rootView.findViewById(R.id.no_post);

        noInternetLayout = (LinearLayout) rootView.findViewById(R.id.internet_news);
        if (noInternetLayout != null)
            noInternetLayout.setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.facebook_swipe_refresh_layout);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        if (recyclerView != null) {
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The refresh item is visible only while offline, checked each time the menu is built.
        menu.findItem(R.id.action_data_refresh).setVisible(!NetworkUtil.isOnline(rootView.getContext()));
    }

    @Override
    public void onResponse(HashMap<String, Object> result) {
        try {
            if (result != null) {
                // Unboxing request_id throws if the key is missing; the catch below then only
                // stops the swipe spinner.
                if ((int) result.get("request_id") == requestId) {
                    if (result.containsKey("error")) {
                        if (result.get("error").equals("401")) {
                            // Session expired: refresh the user info, then retry the request

                            String userId = "PUBLIC";

                            try {
                                // Here userId falls back to "PUBLIC" when the user_id cache is
                                // missing, while refreshFeed and the menu action send null.
                                userId = FileCache.readCache(getActivity(), "user_id", false, 0);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                            // The user-info task is replaced and started only when the current one
                            // is not running, because an AsyncTask instance can execute only once.
                            // A second 401 arriving during login therefore starts no second login.
                            // The login runs on the serial executor with the stored password and
                            // CACHE_DISABLED.
                            if (!((MelvoNorActivity)getActivity()).getUserInfoTask().getStatus().equals(AsyncTask.Status.RUNNING)){
                                ((MelvoNorActivity) getActivity()).initUserInfoTask();
                                ((MelvoNorActivity) getActivity()).getUserInfoTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, config.getRequestCode1(), config.getLoginUrl(), userId, Config.readUserPassword(getActivity()), HttpRequestTask.CACHE_DISABLED);
                            }

                            // The activity sends this retry once the user-info task's answer has
                            // cached the new session token. The spinner stays visible until the
                            // retry answers.
                            HttpRequestTask httpRequestTask = new HttpRequestTask(this);
                            ((MelvoNorActivity) getActivity()).retryAfterLogin(httpRequestTask, requestId, this.feedUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE);

                        } else if (result.get("error").equals("404")) {
                            // A 404 is shown as "no posts": users whose campus is "lyon" get the
                            // no_post_asso_for_lyon text, and others keep the view's current text.
                            // All indicators are then cleared.
                            String campus = Config.readUserCampus(getContext());
                            if (campus != null && campus.equals("lyon"))
                                noPostText.setText(this.getString(R.string.no_post_asso_for_lyon));
                            noPostText.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            noInternetLayout.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(false);
                        } else {
                            // Other errors only clear the indicators; the list keeps its
                            // placeholder or its earlier posts.
                            progressBar.setVisibility(View.GONE);
                            noInternetLayout.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(false);
                        }

                    } else {
                        progressBar.setVisibility(View.GONE);
                        noInternetLayout.setVisibility(View.GONE);

                        // The body must be a JSON object with a "response" key; a missing key
                        // throws and lands in the catch.
                        JSONObject jsonResponse = new JSONObject(result.get("body").toString());

                        // In org.json, JSONObject.NULL equals null, so a JSON null "response"
                        // shows the no-post text the same way a 404 does.
                        if (jsonResponse.get("response").equals(null)) {
                            String campus = Config.readUserCampus(getContext());
                            if (campus != null && campus.equals("lyon"))
                                noPostText.setText(this.getString(R.string.no_post_asso_for_lyon));
                            noPostText.setVisibility(View.VISIBLE);
                            swipeRefresh.setRefreshing(false);
                        } else {
                            if (jsonResponse.length() < 3) {
                                if (AppUtils.isLargeScreen(rootView.getContext())) {
                                    (recyclerView).setHasFixedSize(true);
                                    layoutManager = new StaggeredGridLayoutManager(jsonResponse.length(), LinearLayoutManager.VERTICAL);
                                    recyclerView.setLayoutManager(layoutManager);
                                }

                            } else {

                                // Otherwise large screens go back to three columns when rotated
                                // and two when not, replacing any narrower grid set by an earlier
                                // response.
                                if (AppUtils.isLargeScreen(rootView.getContext())) {
                                    (recyclerView).setHasFixedSize(true);
                                    if (AppUtils.isDisplayRotated(rootView.getContext())) {
                                        layoutManager = new StaggeredGridLayoutManager(3, LinearLayoutManager.VERTICAL);
                                    } else {
                                        layoutManager = new StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL);
                                    }
                                    recyclerView.setLayoutManager(layoutManager);
                                }
                            }

                            // FacebookAdapter receives the whole body object. AnimatedAdapter
                            // wraps it, with a FastOutLinearIn interpolator and a duration taken
                            // from the big_img integer resource.
                            FacebookAdapter adapter = new FacebookAdapter(jsonResponse, rootView.getContext());
                            AnimatedAdapter animatedAdapter = new AnimatedAdapter(adapter);
                            animatedAdapter.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());

                            // An online refresh that brings posts stops the swipe spinner here.
                            swipeRefresh.setRefreshing(false);

                            animatedAdapter.setDuration(getResources().getInteger(R.integer.big_img));

                            // Setting this adapter replaces the placeholder installed in onResume.
                            recyclerView.setAdapter(animatedAdapter);
                        }
                    }
                }
            } else {
                swipeRefresh.setRefreshing(false);
                // A null result shows the empty state only when offline. Online, the progress bar
                // keeps running.
                if (!NetworkUtil.isOnline(this.context)) {
                    progressBar.setVisibility(View.GONE);
                    noInternetLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            // Only the swipe spinner is reset here; the progress bar and the other views keep
            // whatever state they reached before the throw.
            e.printStackTrace();
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_data_refresh) {
            HttpRequestTask httpRequestTask = new HttpRequestTask(this);
            String userId = null;

            try {
                userId = FileCache.readCache(getActivity(), "user_id", false, 0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            String userKey = Config.readSessionToken(getActivity());

            // Unlike refreshFeed, the online path also hides the refresh item, and the offline
            // path leaves the swipe spinner alone.
            if (NetworkUtil.isOnline(this.context)) {
                snackbar.dismiss();
                item.setVisible(false);
                httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestId, feedUrl, userId, userKey, HttpRequestTask.CACHE_MAX_AGE);
            } else {
                snackbar.show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        String countlyId = "YOUR_COUNTLY_APP_KEY";
        if (countlyId != null) {
            // Each resume records one "associations" event in Countly and logs its shared user
            // data.
            ly.count.android.sdk.Countly.sharedInstance().recordEvent("associations", 1);
            Log.i("Countly", ly.count.android.sdk.Countly.userData.toString());
        }

        Log.d(this.tag, "onresume");

        // The listener is set on every resume, replacing the previous one, so swipe refresh works
        // only after the fragment has resumed.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFeed();
            }
        });

        HttpRequestTask httpRequestTask = new HttpRequestTask(this);
        // The spinner is tinted with the accent color, set again on each resume.
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColorAccent(this.rootView.getContext()), PorterDuff.Mode.SRC_ATOP);

        // The last-update text is built from the modification time of the cached feedUrl response.
        long modifiedDate = FileCache.cacheLastModified(this.context, this.feedUrl, true);
        String lastUpdateMessage = BundleHelper.formatLastUpdate(this.context, modifiedDate);
        // The placeholder list shows until onResponse sets the real adapter; error answers leave
        // it in place.
        recyclerView.setAdapter(new PlaceholderAdapter());

        // The snackbar is built on every resume, anchored to the list. It is shown only when
        // offline and dismissed by OK, or by refreshFeed or the menu action once online.
        this.snackbar = Snackbar.make(recyclerView, this.getString(R.string.no_internet) + lastUpdateMessage, Snackbar.LENGTH_INDEFINITE);

        View sbView = this.snackbar.getView();
        sbView.setBackgroundColor(Color.BLACK);
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        this.snackbar.setAction(this.getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });

        try {

            // A failure reading user_id, or any other throw in this block, skips the request and
            // shows the no-internet layout.
            String userId = FileCache.readCache(getActivity(), "user_id", false, 0);
            String userKey = Config.readSessionToken(getActivity());

            // Online requests go out without showing the snackbar.
            if (NetworkUtil.isOnline(this.context)) {
                httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestId, this.feedUrl, userId, userKey, HttpRequestTask.CACHE_MAX_AGE);
            } else if (FileCache.isCached(context, this.feedUrl, true)) {
                // Offline: fall back to the cached response whatever its age
                snackbar.show();
                httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestId, this.feedUrl, userId, userKey, HttpRequestTask.CACHE_ANY_AGE);
            } else {
                snackbar.show();
                noInternetLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

        } catch (Exception e1) {
            e1.printStackTrace();
            noInternetLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
