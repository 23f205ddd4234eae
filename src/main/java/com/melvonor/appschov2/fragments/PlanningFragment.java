/*
 * Shows a month calendar above a day view filled with planning data fetched over HTTP.
 * onCreateView hides everything behind a progress bar, and onResume reads the cached user id, user
 * info and session token before choosing one of three paths: a live request, a request served from
 * the cache when offline, or only an offline snackbar. The HashMap result comes back through
 * onResponse, which reveals the views. On a "401" error it restarts the activity's login task and
 * queues a retry; otherwise it shows a change dialog and fills the calendar. The toolbar
 * expand/collapse items call expandCalendar and collapseCalendar.
 */
package com.melvonor.appschov2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.MelvoNorActivity;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.HttpRequestTask;
import com.melvonor.appschov2.mClass.NetworkUtil;
import com.melvonor.appschov2.mClass.PlanningUpdateHelper;
import com.melvonor.appschov2.mClass.ValueCallback;
import com.melvonor.appschov2.mCustomView.MyCalendarView;
import com.melvonor.appschov2.mCustomView.MyDayView;
import com.melvonor.appschov2.util.Config;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the planning calendar and day view. Views stay hidden until onResponse receives the planning
 * request's result, which onResume() starts.
 */
public class PlanningFragment extends android.support.v4.app.Fragment implements ValueCallback<HashMap<String, Object>> {

    /**
     * Inflated layout root, used as the context source and for loading animation interpolators.
     */
    private View rootView;
    /**
     * Rebuilt on every onResume; onPause dismisses it, so it must have been built by an earlier
     * onResume.
     */
    private Snackbar snackbar;
    private Context context;
    private Config config;
    private MyCalendarView calendarView;
    private MyDayView dayView;
    private View separator;
    private LinearLayout noInternetLayout;
    private String tag = getClass().getSimpleName();

    // progress bar
    private ProgressBar progressBar;

    /**
     * Toolbar title shown while the calendar is collapsed; set through setDate, or filled with
     * today's date the first time collapseCalendar finds it null.
     */
    private String date;

    private Toolbar toolbar;


    /**
     * Read from the file cache in onResume and reused when onResponse queues a retry after a 401.
     */
    private String userId;
    /**
     * class_id from the cached user_info response, or null when that key is absent; when present
     * it is sent as an extra request parameter.
     */
    private String classId;


    /**
     * Hides the calendar and separator at once (INVISIBLE keeps their space) and slides the day
     * view up by the calendar's height. After the same 250 ms it sets them GONE so the layout
     * closes the gap. For example, a 600 px calendar moves the day view from y offset 0 to -600.
     */
    void collapseCalendar() {

        /*We have to get current date.*/
        if (date == null) {
            // Pattern is formatted in the default locale, giving a weekday, day, month and year
            // title.
            SimpleDateFormat df = new SimpleDateFormat("EEE d MMM yyyy");
            Calendar cal = Calendar.getInstance();
            setDate(df.format(cal.getTime()));
        }

        assert ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar() != null;
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(date);

        calendarView.setVisibility(View.INVISIBLE);
        separator.setVisibility(View.INVISIBLE);

        // TranslateAnimation takes fromX, toX, fromY, toY; only the vertical offset changes.
        Animation animation = new TranslateAnimation(0, 0, 0, 0 - calendarView.getHeight());

        // fast_out_slow_in exists only from API 21, so older devices fall back to
        // decelerate_cubic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animation.setInterpolator(rootView.getContext(), android.R.interpolator.fast_out_slow_in);// API 21
        } else {
            animation.setInterpolator(rootView.getContext(), android.R.interpolator.decelerate_cubic);
        }

        animation.setDuration(250);
        animation.setFillEnabled(true);

        dayView.startAnimation(animation);

        // The delay equals the animation duration, so the views become GONE only after the slide
        // has finished.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                calendarView.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            }
        }, 250);

        // On screens that are not large only one of the two menu items is visible at a time; after
        // collapsing, expand is offered.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (!AppUtils.isLargeScreen(rootView.getContext())) {
            toolbar.getMenu().findItem(R.id.action_calendarview_expand).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_calendarview_collapse).setVisible(false);
        }
    }


    /*Inflates the planning layout and hides its views until the data is loaded.*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_planning, container, false);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);

        context = rootView.getContext();
        // Assumes the application object is a Config, which supplies the request codes and URLs
        // used below.
        config = (Config) context.getApplicationContext();
        /*<Hide all other elements*/
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarPlanning);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        calendarView = (MyCalendarView) rootView.findViewById(R.id.calendarview);
        if (calendarView != null) {
            calendarView.setVisibility(View.INVISIBLE);
        }
        dayView = (MyDayView) rootView.findViewById(R.id.dayview);
        if (dayView != null) {
            dayView.setVisibility(View.INVISIBLE);
        }
        separator = rootView.findViewById(R.id.separator_planning);
        if (separator != null) {
            separator.setVisibility(View.GONE);
        }
        noInternetLayout = (LinearLayout) rootView.findViewById(R.id.internet_planning);
        if (noInternetLayout != null) {
            noInternetLayout.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Sets the title back to the app name, then slides the calendar, separator and day view from
     * minus the calendar's height down to 0. The calendar and separator become VISIBLE right away,
     * so they animate into view.
     */
    void expandCalendar() { /*In order to expand, we perform same methods in reverse*/

        assert ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar() != null;
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.app_name));
        Animation animation = new TranslateAnimation(0, 0, 0 - calendarView.getHeight(), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animation.setInterpolator(rootView.getContext(), android.R.interpolator.fast_out_slow_in);// API 21
        } else {
            animation.setInterpolator(rootView.getContext(), android.R.interpolator.decelerate_cubic);
        }

        animation.setDuration(250);
        animation.setFillEnabled(true);

        calendarView.startAnimation(animation);
        // One Animation instance drives all three views, keeping them in step.
        separator.startAnimation(animation);
        dayView.startAnimation(animation);

        calendarView.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);

        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (!AppUtils.isLargeScreen(rootView.getContext())) {
            toolbar.getMenu().findItem(R.id.action_calendarview_expand).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_calendarview_collapse).setVisible(true);
        }

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The calendar starts expanded, so on screens that are not large only the collapse item is
        // shown at first.
        if (!AppUtils.isLargeScreen(context)) {
            menu.findItem(R.id.action_calendarview_expand).setVisible(false);
            menu.findItem(R.id.action_calendarview_collapse).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Reveals the views whatever the result is. A null result means no response arrived, and the
     * no-internet layout is shown only when the network is really down. Any exception, such as a
     * missing request_id failing to unbox, is caught and printed.
     */
    @Override
    public void onResponse(HashMap<String, Object> result) {
        // hide the progress bar
        try {
            dayView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            calendarView.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            noInternetLayout.setVisibility(View.GONE);

            if (result != null) {
                int request_id = (Integer) result.get("request_id");

                Log.i(tag, result.toString());
                // Results carrying any other request code are ignored.
                if (request_id == config.planningRequestCode) {
                    // After the fragment is detached getActivity() returns null, so the result is
                    // dropped.
                    if (isAdded()) {

                        if (result.containsKey("error")) {
                            if (result.get("error").equals("401")) {
                                // An AsyncTask can run only once, so a fresh login task is created
                                // and started unless one is already running; the catch covers a
                                // task that was already executed.
                                if (!((MelvoNorActivity) getActivity()).getUserInfoTask().getStatus().equals(AsyncTask.Status.RUNNING)) {
                                    try {
                                        ((MelvoNorActivity) getActivity()).initUserInfoTask();
                                        (((MelvoNorActivity) getActivity()).getUserInfoTask())
                                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, config.getRequestCode1(),
                                                        config.getLoginUrl(), userId, Config.readUserPassword(getActivity()), HttpRequestTask.CACHE_DISABLED);
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Mirrors onResume: classId is added as the last parameter only
                                // when it exists.
                                if (classId != null) {
                                    HttpRequestTask task2 = new HttpRequestTask(this);
                                    // The activity sends this planning request once the
                                    // user-info task's answer has cached the new session token.
                                    ((MelvoNorActivity) getActivity()).retryAfterLogin(task2, config.planningRequestCode,
                                            config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE, classId);
                                } else {
                                    HttpRequestTask task2 = new HttpRequestTask(this);
                                    ((MelvoNorActivity) getActivity()).retryAfterLogin(task2, config.planningRequestCode,
                                            config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE);
                                }
                            }
                            // The calendar is refreshed after any error response, 401 or not.
                            calendarView.refresh(1, false);

                        } else {
                            // The helper compares the result with earlier data; the dialog appears
                            // only when at least one change is found.
                            JSONArray changes = PlanningUpdateHelper.buildPlanningChanges(result, context.getApplicationContext());
                            if (changes.length() > 0) {
                                //show dialog to user
                                android.support.v7.app.AlertDialog dialog = PlanningUpdateHelper
                                        .showPlanningUpdateDialog(changes, getActivity());
                                if (dialog != null) dialog.show();
                            }

                            // Fills both views from the result, with this fragment passed as the
                            // callback.
                            Config.setupPlanningCalendar(calendarView, dayView, result, this);
                        }
                    }
                }

            } else {

                /*Display the no internet layout.*/

                if (!NetworkUtil.isNetworkAvailable(getContext())) {
                    noInternetLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*Process click on button within menu*/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, marking it handled, including ids not matched below.
        switch (item.getItemId()) {

            case R.id.action_calendarview_expand: {
                expandCalendar();
                break;
            }

            case R.id.action_calendarview_collapse: {
                collapseCalendar();
                break;
            }
        }
        return true;
    }


    /**
     * A non-null date stays as the collapsed title instead of today's date.
     */
    public void setDate(String date) {
        this.date = date;
    }


    @Override
    public void onResume() {
        // Runs on every resume: records the analytics event, tints the progress bar, builds the
        // snackbar and starts a new load.
        super.onResume();

        String id_countly = "YOUR_COUNTLY_APP_KEY";
        if (id_countly != null) {
            ly.count.android.sdk.Countly.sharedInstance().recordEvent("planning", 1);
            Log.i("Countly", ly.count.android.sdk.Countly.userData.toString());
        }

        try {
            progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColorPrimary(rootView.getContext()), PorterDuff.Mode.SRC_ATOP);

            // A result of 0 means no cached timestamp, so no last-update line is appended.
            long updated = FileCache.cacheLastModified(context, config.planningUrl, true);
            String lastUpdate = "";
            if (updated != 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
                // The cache time is printed as "MM/dd/yyyy HH:mm:ss" on a new line after the
                // no-internet message.
                lastUpdate = "\n" + getString(R.string.last_update) + sdf.format(updated);
            }
            // LENGTH_INDEFINITE keeps the snackbar up until OK is tapped or onPause dismisses it.
            snackbar = Snackbar.make(getActivity().findViewById(R.id.frame), getString(R.string.no_internet) + lastUpdate, Snackbar.LENGTH_INDEFINITE);
            snackbar.getView().setBackgroundColor(Color.BLACK);
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });

            // Created anew each time because an AsyncTask instance cannot be executed twice.
            HttpRequestTask task = new HttpRequestTask(this);
            if (isAdded()) {

                try {
                    userId = FileCache.readCache(getActivity(), "user_id", false, 0);
                    // A user_info cache that is not valid JSON, or that lacks a "response" object,
                    // throws JSONException, which is handled below.
                    JSONObject userinfo = new JSONObject(FileCache.readCache(getActivity(), "user_info", false, 0));
                    if (userinfo.getJSONObject("response").has("class_id")) {
                        classId = userinfo.getJSONObject("response").getString("class_id");
                    } else classId = null;


                    if (NetworkUtil.isNetworkAvailable(rootView.getContext())) {


                        // Online path: a response up to CACHE_MAX_AGE old is accepted, and classId
                        // is passed even when it is null.
                        task.execute(config.planningRequestCode,
                                config.planningUrl,
                                userId,
                                Config.readSessionToken(getActivity()),
                                HttpRequestTask.CACHE_MAX_AGE, classId);
                    } else {
                        // Offline path: with a cached planning the snackbar is shown and any cache
                        // age is accepted, without classId. Without a cache only the snackbar
                        // appears, no task runs, and the progress bar stays visible.
                        if (FileCache.isCached(rootView.getContext(), config.planningUrl, true)) {
                            snackbar.show();
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.planningRequestCode,
                                    config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_ANY_AGE);
                        } else {
                            snackbar.show();
                        }

                    }
                } catch (IOException e) {
                    // A failed cache read stops the progress bar and shows the no-internet layout,
                    // because onResponse will not be called.
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    noInternetLayout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    noInternetLayout.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            // Catches failures outside the inner block, such as building the snackbar when no
            // frame view exists.
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the indefinite snackbar from staying on screen once the fragment is no longer
        // resumed.
        snackbar.dismiss();
    }

}
