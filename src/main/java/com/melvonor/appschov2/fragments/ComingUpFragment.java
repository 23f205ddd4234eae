/*
 * Loads the user's planning and shows today's and tomorrow's events in a list, surrounded by a
 * progress spinner, an empty-state text and an offline view. onCreateView finds and prepares the
 * views. onResume builds the offline snackbar and sends the first planning request. The swipe
 * gesture and the refresh menu item send later requests using the same cached user ID, class ID
 * and campus. Each request goes to an HttpRequestTask with this fragment as its callback, and
 * onResponse acts only on answers tagged config.requestCode4. It handles errors, including an
 * expired session, then parses the body and fills the adapter. The userId, classId and campus
 * fields are shared by the request paths and the 401 retry.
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

import com.melvonor.appschov2.adapters.DashboardComingUpAdapter;
import com.melvonor.appschov2.adapters.PlaceholderAdapter;
import com.melvonor.appschov2.animation.AnimatedAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.MelvoNorActivity;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.BundleHelper;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.HttpRequestTask;
import com.melvonor.appschov2.mClass.NetworkUtil;
import com.melvonor.appschov2.mClass.PlanningUpdateHelper;
import com.melvonor.appschov2.mClass.ValueCallback;
import com.melvonor.appschov2.mCustomView.MyDayView;
import com.melvonor.appschov2.mObject.Events;
import com.melvonor.appschov2.util.Config;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComingUpFragment extends Fragment implements ValueCallback<HashMap<String, Object>> 
{
    /**
     * Taken from the inflated view in onCreateView; onCreateOptionsMenu, onResponse, onResume and
     * loadEvents all read it, so they need onCreateView to have run first.
     */
    private Context context;

    /**
     * Request parameters read from the file cache; the 401 branch in onResponse reads them again
     * to rebuild the planning request with the same argument.
     */
    private String classId, userId, campus;

    private RecyclerView recyclerView;

    private TextView noPlanningView;

    private ProgressBar progressBar;

    private LinearLayout offlineView;

    /**
     * The application object cast to Config; it supplies the planning URL, the login URL and the
     * request codes.
     */
    private Config config;

    private Snackbar snackbar;

    private SwipeRefreshLayout swipeRefresh;

    private String tag = getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_coming_up, container, false);

        setHasOptionsMenu(true);

        context = view.getContext();

        // The application class must be Config or a subclass of it, or this cast throws
        // ClassCastException.
        config = (Config) context.getApplicationContext();

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        
        if(recyclerView != null)
        {
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());

            recyclerView.setLayoutManager(layoutManager);
        }
        
        noPlanningView = (TextView) view.findViewById(R.id.no_planning);
        
        if(noPlanningView != null) 
        {
            // INVISIBLE rather than GONE keeps the text's space in the layout while the list
            // loads.
            noPlanningView.setVisibility(View.INVISIBLE);
        }
        
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.coming_swipe_refresh_layout);
        
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarMain);
        
        if(progressBar != null) 
        {
            // SRC_ATOP tints only the drawn pixels of the spinner with the theme's primary color;
            // onResume applies the same tint again.
            progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColorPrimary(getContext()), PorterDuff.Mode.SRC_ATOP);    
        }
        
        offlineView = (LinearLayout) view.findViewById(R.id.internet_coming_up);
        
        if(offlineView != null) 
                {
            // The offline view starts hidden; only onResume and a null response with no network
            // make it visible.
            offlineView.setVisibility(View.GONE);
                }

        return view;
    }

    public void refreshActivity()
    {
        // The host must be an MelvoNorActivity, or this cast throws ClassCastException.
        MelvoNorActivity activity = (MelvoNorActivity) getActivity();

        activity.showPlanningScreen();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The manual refresh item is shown only while offline and hidden while a network is
        // available.
        if(NetworkUtil.isNetworkAvailable(context))
        {
            menu.findItem(R.id.action_data_refresh).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.action_data_refresh).setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResponse(HashMap<String, Object> result)
    {
        try
        {
            if(result != null)
            {
                // A missing "request_id" key makes this unboxing throw; the catch block below
                // handles that.
                int requestId = (int) result.get("request_id");

                // Answers with another request code, or those arriving after the fragment is
                // detached, are ignored without touching any view, including the swipe spinner.
                if(requestId == config.requestCode4 && isAdded())
                {
                    if(result.containsKey("error"))
                    {
                        // The planning retry is sent by the activity once the user-info task's
                        // answer has cached the new session token.
                        if(result.get("error").equals("401"))
                        {
                            // Session expired: refresh the user info, then retry the planning request
                            if(!((MelvoNorActivity) getActivity()).getUserInfoTask().getStatus().equals(AsyncTask.Status.RUNNING))
                            {
                                ((MelvoNorActivity) getActivity()).initUserInfoTask();

                                ((MelvoNorActivity) getActivity()).getUserInfoTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, config.getRequestCode1(), config.getLoginUrl(), userId, Config.readUserPassword(getActivity()), HttpRequestTask.CACHE_DISABLED);
                            }

                            // Same order as every other request: class ID first, then campus, then
                            // neither. Every load path sets these fields.
                            if(classId != null)
                            {
                                ((MelvoNorActivity) getActivity()).retryAfterLogin(new HttpRequestTask(this), config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE, classId);
                            }
                            else if(campus != null)
                            {
                                ((MelvoNorActivity) getActivity()).retryAfterLogin(new HttpRequestTask(this), config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE, campus);
                            }
                            else
                            {
                                ((MelvoNorActivity) getActivity()).retryAfterLogin(new HttpRequestTask(this), config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE);
                            }
                        }
                        else if(result.get("error").equals("Class ID should be given"))
                        {
                            // The snackbar is anchored on the list, so the error appears over this
                            // fragment's content.
                            Snackbar noPlanningSnck = Snackbar.make(recyclerView, getString(R.string.error_no_planning), Snackbar.LENGTH_LONG);
                            noPlanningSnck.getView().setBackgroundColor(Color.WHITE);
                            noPlanningSnck.show();
                            progressBar.setVisibility(View.GONE);
                            noPlanningView.setVisibility(View.VISIBLE);
                            swipeRefresh.setRefreshing(false);
                        }
                        else
                        {
                            progressBar.setVisibility(View.GONE);
                            noPlanningView.setVisibility(View.VISIBLE);
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                    else
                    {
                        // The empty-state text is shown at first and then set again once the day's
                        // events are known.
                        progressBar.setVisibility(View.GONE);
                        noPlanningView.setVisibility(View.VISIBLE);
                        offlineView.setVisibility(View.GONE);
                        
                        // Planning changes are computed before the body is parsed; a dialog is
                        // shown only when there is at least one change and the helper returns one.
                        JSONArray updatedEvents = PlanningUpdateHelper.buildPlanningChanges(result, context.getApplicationContext());
                        if (updatedEvents.length() > 0)
                        {
                        	android.support.v7.app.AlertDialog updateBuilder = PlanningUpdateHelper.showPlanningUpdateDialog(updatedEvents, getActivity());
                        	if (updateBuilder != null)
                        	{
                        		updateBuilder.show();
                        	}
                        }

                        Gson gson = new Gson();
                        // The raw JSON body sits under the "body" key and Gson maps it onto
                        // Events.
                        String response = (String) result.get("body");
                        Log.i(tag, result.toString());
                        Events events = gson.fromJson(response, Events.class);

                        // todayCal is shifted in place, so today's events must be read before the
                        // add; Calendar.add carries the last day of a year over into the next
                        // year.
                        Calendar todayCal = Calendar.getInstance();
                        ArrayList<MyDayView.DayEvent> todayEvents = events.getEventsOfDay(todayCal);
                        todayCal.add(Calendar.DAY_OF_YEAR, 1);
                        ArrayList<MyDayView.DayEvent> tomorrowEvents = events.getEventsOfDay(todayCal);

                        // The empty-state text disappears if either day has at least one event,
                        // for example zero today and two tomorrow.
                        if(todayEvents.size() > 0 || tomorrowEvents.size() > 0)
                        {
                            noPlanningView.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            noPlanningView.setVisibility(View.VISIBLE);
                        }

                        DashboardComingUpAdapter comingUpAdapter = new DashboardComingUpAdapter(context, todayEvents, tomorrowEvents, this);

                        // The real adapter is wrapped for the insert animation, with its duration
                        // taken from the R.integer.no_img resource.
                        AnimatedAdapter noLoaderAnimatedAdapter = new AnimatedAdapter(comingUpAdapter);

                        noLoaderAnimatedAdapter.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
                        noLoaderAnimatedAdapter.setDuration(getResources().getInteger(R.integer.no_img));

                        // The swipe spinner stops here, on the other errors, a null result and a
                        // failure; a 401 leaves it running for the retry.
                        swipeRefresh.setRefreshing(false);
                        
                        // Setting this adapter replaces the PlaceholderAdapter that onResume
                        // installed.
                        recyclerView.setAdapter(noLoaderAnimatedAdapter);
                    }
                }
            }
            else
            {
            	swipeRefresh.setRefreshing(false);
            	// With no result but a working network, both the spinner and the empty text are
            	// hidden and the offline view keeps its current state; without a network, the
            	// offline view is shown.
            	if (NetworkUtil.isNetworkAvailable(getContext()))
            	{
            		progressBar.setVisibility(View.GONE);
                    noPlanningView.setVisibility(View.GONE);
            	}
            	else
            	{
            		progressBar.setVisibility(View.GONE);
                    noPlanningView.setVisibility(View.GONE);
                    offlineView.setVisibility(View.VISIBLE);	
            	}
            }
        }
        catch(Exception e)
        {
            // Every exception in this handler is swallowed, so a failed response leaves the views
            // as they were, but for the swipe spinner.
            e.printStackTrace();
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if(menuItem.getItemId() == R.id.action_data_refresh)
        {
            try
            {
                // A new task is built for each refresh request.
                HttpRequestTask planningTask = new HttpRequestTask(this);

                // This local shadows the userId field; classId and campus are written to the
                // fields.
                String userId = FileCache.readCache(getActivity(), "user_id", false, 0);

                // The cached "user_info" JSON must hold a "response" object; if it does not,
                // getJSONObject throws and no request is sent.
                JSONObject userInfoClass = new JSONObject(FileCache.readCache(getActivity(), "user_info", false, 0));
                if(userInfoClass.getJSONObject("response").has("class_id"))
                {
                    classId = userInfoClass.getJSONObject("response").getString("class_id");
                }
                else
                {
                    classId = null;
                }

                try
                {
                    // An unreadable campus entry is treated as no campus.
                    campus = FileCache.readCache(getActivity(), "user_campus", false, 0);
                }
                catch(Exception e)
                {
                    campus = null;
                }

                if(NetworkUtil.isNetworkAvailable(context))
                {
                    // The snackbar field is created in onResume; if onResume has not run yet, this
                    // call throws and the catch below only logs it.
                    snackbar.dismiss();

                    // The item is hidden once an online request has been sent, which matches the
                    // rule in onCreateOptionsMenu.
                    menuItem.setVisible(false);

                    if(classId != null)
                    {
                        planningTask.execute(config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE, classId);
                    }
                    else if(campus != null)
                    {
                        planningTask.execute(config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE, campus);
                    }
                    else
                    {
                        planningTask.execute(config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE);
                    }
                }
                else
                {
                    snackbar.show();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // The super result is returned even for the refresh item, so this fragment never reports
        // the selection as handled itself.
        return super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // A new listener replaces the previous one on each resume; a swipe calls loadEvents.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                loadEvents();
            }
        });
        
        HttpRequestTask planningTask = new HttpRequestTask(this);

        progressBar.setVisibility(View.VISIBLE);
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColorPrimary(getContext()), PorterDuff.Mode.SRC_ATOP);
        // The age of the cached planning becomes part of the snackbar message, so offline users
        // see when the data was last updated.
        long planninglastModified = FileCache.cacheLastModified(context, config.planningUrl, true);
        String updateTimestamp = BundleHelper.formatLastUpdate(context, planninglastModified);

        recyclerView.setAdapter(new PlaceholderAdapter());

        // The host must contain R.id.pager_dashboard. The snackbar field is created only here, and
        // onPause() and loadEvents rely on it.
        snackbar = Snackbar.make(getActivity().findViewById(R.id.pager_dashboard),getString(R.string.no_internet) + updateTimestamp, Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(Color.BLACK);
        // The snackbar's own text view is looked up by its library ID to force white text on the
        // black background.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        // The OK action only dismisses the snackbar, since an indefinite snackbar would otherwise
        // stay on screen.
        snackbar.setAction(getString(R.string.ok), new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                snackbar.dismiss();
            }
        });
        
        if(isAdded()) 
        {
            try 
            {
                // Unlike the other paths, this one writes the userId field, which the 401 retry in
                // onResponse reuses.
                userId = FileCache.readCache(getActivity(), "user_id", false, 0);
                
                JSONObject userInfoClass = new JSONObject(FileCache.readCache(getActivity(), "user_info", false, 0));
                if(userInfoClass.getJSONObject("response").has("class_id")) 
                {
                    classId = userInfoClass.getJSONObject("response").getString("class_id");
                }
                else
                {
                    classId = null;
                }

                try
                {
                    campus = FileCache.readCache(getActivity(), "user_campus", false, 0);
                }
                catch(Exception e)
                {
                    campus = null;
                }

                // Online, the cached answer is accepted only within CACHE_MAX_AGE. Offline, a
                // stored planning is requested with CACHE_ANY_AGE, so stale data is still shown
                // alongside the snackbar.
                if(NetworkUtil.isNetworkAvailable(context)) 
                {
                    if(classId != null) 
                    {
                        planningTask.execute(config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE, classId);
                    }
                    else if(campus != null)
                    {
                        planningTask.execute(config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE, campus);
                    }
                    else
                    {
                        planningTask.execute(config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE);
                    }
                }
                else
                {
                    if(FileCache.isCached(context, config.planningUrl, true))
                    {
                        snackbar.show();

                        if(classId != null)
                        {
                            planningTask.execute(config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_ANY_AGE, classId);
                        }
                        else if(campus != null)
                        {
                            planningTask.execute(config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_ANY_AGE, campus);
                        }
                        else
                        {
                            planningTask.execute(config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_ANY_AGE);
                        }
                    }
                    else
                    {
                        // Offline with nothing cached, the fragment shows the offline view and
                        // never calls onResponse.
                        offlineView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

            } 
            catch(IOException | JSONException | NullPointerException e)
            {
                e.printStackTrace();
                // Only I/O, JSON and null-pointer failures are caught here; any other exception
                // leaves onResume.
                offlineView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } 
        }
    }
    
    @Override
    public void onPause() 
    {
        super.onPause();
        // The snackbar has indefinite length, so leaving the screen has to dismiss it explicitly.
        snackbar.dismiss();
    }

    private void loadEvents()
    {
        try
        {
            HttpRequestTask planningTask = new HttpRequestTask(this);
            
            // A local variable is used here as well, so the userId field keeps the value set in
            // onResume.
            String userId = FileCache.readCache(getActivity(), "user_id", false, 0);
            
            JSONObject userInfoClass = new JSONObject(FileCache.readCache(getActivity(), "user_info", false, 0));
            // classId is cleared first, so an entry missing from a newer user_info cannot leave an
            // old class ID in place.
            classId = null;
            if(userInfoClass.getJSONObject("response").has("class_id"))
            {
                classId = userInfoClass.getJSONObject("response").getString("class_id");
            }
            
            try
            {
            	// The classId and campus fields are what the 401 retry reuses.
            	campus = FileCache.readCache(getActivity(), "user_campus", false, 0);
            }
            catch(Exception e)
            {
            	campus = null;
            }

            // Online, the spinner keeps turning until onResponse answers. Offline, it stops here.
            if(NetworkUtil.isNetworkAvailable(context)) 
            {
                snackbar.dismiss();
                // The request uses the class ID if there is one, else the campus, else neither,
                // the same order as the other paths.
                if(classId != null)
                {
                    planningTask.execute(config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE, classId);
                }
                else if(campus != null)
                {
                	planningTask.execute(config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE, campus);
                }
                else
                {
                	planningTask.execute(config.requestCode4, config.planningUrl, userId, Config.readSessionToken(getActivity()), HttpRequestTask.CACHE_MAX_AGE);
                } 
            }
            else
            {
                // Unlike onResume, a swipe while offline does not load the cached planning; it
                // only shows the snackbar.
                snackbar.show();
                swipeRefresh.setRefreshing(false);
            }
        }
        catch(Exception e)
        {
            // This also stops the spinner if reading the cache fails, for example when onResume() has not
            // run and snackbar is null.
            e.printStackTrace();

            swipeRefresh.setRefreshing(false);
        }
    }
}
