/*
 * Runs as a started service that, while a network is connected, resends message statuses queued in
 * three preference files, then requests the enabled feeds, the grades and the planning, and raises
 * grouped notifications for new or changed events and grades. onStartCommand loads the cached
 * planning and grades into the events and previousGrades fields before firing the requests. The
 * planning and grades results reaching onResponse are compared with those fields, collected by
 * addNotification into four JSON arrays, and posted by showNotifications. Status-post results come
 * back through onResult into handleSendResult, which puts ids back in the queue by position in the
 * arrays split at start. A 401 answer triggers a login request; on success it rewrites the cached
 * user info and restarts the service.
 */
package com.melvonor.appschov2.mClass;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.MelvoNorActivity;
import com.melvonor.appschov2.mObject.Events;
import com.melvonor.appschov2.util.Config;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that, on each start, resends message statuses queued while offline, refreshes the
 * enabled feeds, and compares new planning and grades with the cached copies to raise
 * notifications. HTTP results arrive through onResponse and status-post results through
 * onResult.
 */
public class BackgroundPuller extends Service implements ValueCallback<HashMap<String, Object>>, IntegerCallback {

    /**
     * Set once in the constructor to the simple class name and used as the log tag.
     */
    private String logTag;

    /**
     * There is one builder, inbox style, counter and JSON array per notification group: new events
     * (type and id 1), changed events (2), new grades (3) and changed grades (4). onResponse
     * creates the builders and styles again for every successful non-login response, so nothing
     * carries over from one response to the next.
     */
    private NotificationCompat.Builder eventNewBuilder;
    private NotificationCompat.Builder eventChangeBuilder;
    private NotificationCompat.Builder gradeNewBuilder;
    private NotificationCompat.Builder gradeChangeBuilder;
    private NotificationCompat.InboxStyle eventNewStyle;
    private NotificationCompat.InboxStyle eventChangeStyle;
    private NotificationCompat.InboxStyle gradeNewStyle;
    private NotificationCompat.InboxStyle gradeChangeStyle;
    /**
     * These are the loop counters of showNotifications, kept as fields. After a full loop each one
     * equals the length of its array and drives the "+n" summary text.
     */
    private int eventNewCount;
    private int eventChangeCount;
    private int gradeNewCount;
    private int gradeChangeCount;

    /**
     * Filled by addNotification and read by showNotifications. They are replaced by empty arrays
     * at the start of each successful non-login response, so a feed response ends with all four
     * empty and posts nothing.
     */
    private JSONArray eventNewJson;
    private JSONArray eventChangeJson;
    private JSONArray gradeNewJson;
    private JSONArray gradeChangeJson;

    /**
     * Holds the grades as they stood in the cache before this pull. The grades branch of
     * onResponse matches the new grades against it by trimester, course and grade index.
     */
    private JSONArray previousGrades;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service can only be started.
        return null;
    }

    public BackgroundPuller() {
        logTag = this.getClass().getSimpleName();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Assigned from the application object on every start. onResponse reads it for request codes
     * and URLs.
     */
    private Config config;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(logTag, "onStartCommand");
        // The application object is cast to Config. Every request code and URL used here and in
        // onResponse comes from it, so this assignment must run before any response arrives.
        this.config = (Config) getApplicationContext();

        try {
            // With no connected active network the whole pass is skipped, and the queued ids stay
            // stored for the next start.
            if (isNetworkConnected()) {

                // checkBoxData is false when unset. When true it limits the feed, grades and
                // planning requests to Wi-Fi. The status resend below runs on any connection.
                boolean checkbox = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("checkBoxData", false);

                // Resend the message statuses that could not be sent earlier
                SharedPreferences receivedNotSendSharePreferences;
                receivedNotSendSharePreferences = getSharedPreferences("received", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = receivedNotSendSharePreferences.edit();
                // Queued statuses are stored as comma-separated message ids, so "12,15" launches
                // two tasks. An empty string means nothing is queued and the block is skipped.
                String receivedNotSend = getSharedPreferences("received",0).getString("msg_id_not_send","");
                if (!receivedNotSend.isEmpty()) {
                    receivedIds = receivedNotSend.split(",");
                    receivedIndex = 0;
                    for(String message_id: receivedIds){
                        // Integer.parseInt throws on a non-numeric entry. The outer catch is then
                        // reached before the clear below, so the whole list stays stored, while
                        // the tasks already launched for earlier ids still run.
                        new PostCodeTask(getApplicationContext(), this).execute(AsyncTask.THREAD_POOL_EXECUTOR, Integer.parseInt(message_id), "received", 0);
                    }
                    // The queue is emptied as soon as every task is launched. handleSendResult
                    // writes ids back one result at a time.
                    editor.putString("msg_id_not_send", "");
                    editor.apply();
                }

                SharedPreferences readNotSendSharePreferences;
                readNotSendSharePreferences = getSharedPreferences("read", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = readNotSendSharePreferences.edit();
                // Read statuses follow the same pattern, sent with "read" and the type argument 1.
                String readNotSend = getSharedPreferences("read",0).getString("msg_id_not_send","");
                if (!readNotSend.isEmpty()) {
                    readIds = readNotSend.split(",");
                    readIndex = 0;
                    for(String message_id: readIds){
                        new PostCodeTask(getApplicationContext(), this).execute(AsyncTask.THREAD_POOL_EXECUTOR, Integer.parseInt(message_id), "read", 1);
                    }
                    editor2.putString("msg_id_not_send", "");
                    editor2.apply();
                }

                SharedPreferences responseNotSendSharePreferences;
                responseNotSendSharePreferences = getSharedPreferences("response", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor3 = responseNotSendSharePreferences.edit();
                String responseNotSend = getSharedPreferences("response",0).getString("msg_id_not_send","");
                String readtextNotSend = getSharedPreferences("response",0).getString("msg_text_not_send","");
                // Position in responseTexts for the id being sent. It is local, unlike
                // responseIndex, which handleSendResult advances.
                int responseTextIndex = 0;
                if (!responseNotSend.isEmpty()) {
                    responseIds = responseNotSend.split(",");
                    // Texts are paired with ids by position. msg_text_not_send must therefore hold
                    // at least as many comma-separated entries as msg_id_not_send, or the index
                    // overruns and the outer catch ends this start. The texts are JSON objects, so
                    // they are split only at a comma that opens the next one.
                    responseTexts = readtextNotSend.split(",(?=\\{)");
                    responseIndex = 0;
                    for(String message_id: responseIds){
                        new PostCodeTask(getApplicationContext(), this).execute(AsyncTask.THREAD_POOL_EXECUTOR, Integer.parseInt(message_id), "response", 2, responseTexts[responseTextIndex]);
                        responseTextIndex++;
                    }
                    // Ids and texts are cleared together, so both lists stay aligned by position
                    // for the next pass.
                    editor3.putString("msg_id_not_send", "");
                    editor3.putString("msg_text_not_send","");
                    editor3.apply();
                }

                // With the box unchecked, any connection passes. With it checked, only Wi-Fi
                // passes, so mobile data skips every request in this block.
                if ((NetworkUtil.getConnectionType(getApplicationContext()) == ConnectivityManager.TYPE_WIFI && checkbox)
                        || !checkbox) {

                    // Each enabled feed is requested with "PUBLIC" credentials and caching
                    // disabled. These responses pass through onResponse without adding
                    // notifications.
                    if (config.newsEnabled) {
                        new HttpRequestTask(BackgroundPuller.this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.newsRequestCode, config.newsUrl,
                                        "PUBLIC", "PUBLIC",
                                        HttpRequestTask.CACHE_DISABLED);
                    }
                    if (config.facebookEnabled) {
                        new HttpRequestTask(BackgroundPuller.this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.facebookRequestCode, config.facebookUrl,
                                        "PUBLIC", "PUBLIC",
                                        HttpRequestTask.CACHE_DISABLED);
                    }
                    if (config.twitterEnabled) {
                        new HttpRequestTask(BackgroundPuller.this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.twitterRequestCode, config.twitterUrl,
                                        "PUBLIC", "PUBLIC",
                                        HttpRequestTask.CACHE_DISABLED);
                    }
                    if (config.youtubeEnabled) {
                        new HttpRequestTask(BackgroundPuller.this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.youtubeRequestCode, config.youtubeUrl,
                                        "PUBLIC", "PUBLIC",
                                        HttpRequestTask.CACHE_DISABLED);
                    }
                    if (config.snapchatEnabled) {
                        new HttpRequestTask(BackgroundPuller.this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.dailymotionRequestCode, config.dailymotionUrl,
                                        "PUBLIC", "PUBLIC",
                                        HttpRequestTask.CACHE_DISABLED);
                    }
                    if (config.categoriesEnabled) {
                        new HttpRequestTask(BackgroundPuller.this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.categoriesRequestCode, config.categoriesUrl,
                                        "PUBLIC", "PUBLIC",
                                        HttpRequestTask.CACHE_DISABLED);
                    }

                    // The caches must be loaded before the grades and planning requests are fired,
                    // because onResponse compares the new bodies with these fields.
                    try {
                        // When this read throws FileNotFoundException, events keeps its value from
                        // an earlier start, which is null on the first one. The planning branch of
                        // onResponse then throws inside its own try and adds no notification.
                        events = new Gson().fromJson(FileCache.readCache(this, config.planningUrl, true,0L), Events.class);

                        if (config.gradesEnabled) {
                            // The grades cache is keyed by config.gradesUrl, the same value the
                            // non-token branch below uses as the grades request URL.
                            JSONObject json = new JSONObject(FileCache.readCache(this, config.gradesUrl, true,0L));
                            // A JSONException from parsing, or a ClassCastException when
                            // "response" is not an array, is not caught here but by the outer
                            // catch. In that case no grades or planning request is sent in this
                            // start.
                            previousGrades = (JSONArray) json.get("response");
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    // The stored login is reused as the user for the grades and planning requests.
                    // The password is used only for grades without token login.
                    String login = FileCache.readCache(this, "user_id", false,0L);
                    String password = FileCache.readCache(this, "user_key", false,0L);

                    if (config.gradesEnabled) {
                        if (config.tokenLoginEnabled) {
                            // In token mode the token is taken from the "response" object of
                            // user_info and sent in place of the password. A ":login" placeholder
                            // in the grades URL is replaced by the stored login.
                            JSONObject json = new JSONObject(FileCache.readCache(this, "user_info", false,0L));
                            JSONObject response =json.getJSONObject("response");
                            String token = response.getString("token");
                            new HttpRequestTask(BackgroundPuller.this)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.gradesRequestCode,
                                            config.gradesUrl.replace(":login", login), login, token,
                                            HttpRequestTask.CACHE_DISABLED);
                        } else {
                            new HttpRequestTask(BackgroundPuller.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.gradesRequestCode,
                                    config.gradesUrl, login, password, HttpRequestTask.CACHE_DISABLED);
                        }
                    }

                    // user_info is parsed again here for the class id. A failure goes to the outer
                    // catch, so the planning request is skipped.
                    JSONObject json = new JSONObject(FileCache.readCache(this, "user_info", false,0L));
                    JSONObject userInfo = json.getJSONObject("response");
                    // Stays null when user_info has no class_id, and is then passed as null as the
                    // last request argument.
                    String userClassId = null;
                    if (userInfo.has("class_id")) {
                        userClassId = userInfo.getString("class_id");
                    }

                    if (config.planningEnabled) {
                        // The planning request carries the session token read through Config
                        // rather than the stored password, plus the class id.
                        new HttpRequestTask(BackgroundPuller.this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.planningRequestCode, config.planningUrl,
                                        login, Config.readSessionToken(this), HttpRequestTask.CACHE_DISABLED,
                                        userClassId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_STICKY asks the system to recreate the service after killing it. Such a restart
        // passes a null intent, which this method never reads.
        return Service.START_STICKY;
    }

    /**
     * Returns true only when an active network exists and reports itself connected. A null active
     * network counts as offline.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    private Events events;

    /**
     * Filled by the split in onStartCommand. The matching indices below advance by one per result
     * in handleSendResult, and go back to 0 with each split.
     */
    String[] receivedIds;
    String[] readIds;
    String[] responseIds;
    String[] responseTexts;
    int receivedIndex = 0;
    int readIndex = 0;
    int responseIndex = 0;

    /**
     * Puts one id back in the queue per call, chosen by position rather than by which task
     * answered. Type 1 appends the next received id, type 2 the next read id, and type 3 the next
     * response id with its text; any other type does nothing. The length checks ignore calls past
     * the end of an array. Example: with receivedIds {"12","15"}, two type-1 calls store "12" and
     * then "12,15". The matching array must have been split by onStartCommand before the first
     * call of that type.
     */
    public void handleSendResult(Integer type){
        SharedPreferences mSharedPreferences;
        if(type == 1) {
            mSharedPreferences = getSharedPreferences("received",0);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            String receivedNotSend = getSharedPreferences("received",0).getString("msg_id_not_send","");
            if (receivedIndex < receivedIds.length) {
                String receivedNew = receivedNotSend;
                // An empty stored list takes the id alone, so no leading comma is written.
                if (receivedNew.equals("")) {
                    receivedNew = receivedIds[receivedIndex];
                } else {
                    receivedNew += "," + receivedIds[receivedIndex];
                }
                editor.putString("msg_id_not_send", receivedNew);
                editor.apply();
                receivedIndex++;
            }
        }
        // Same steps as the type-1 branch, applied to the read queue.
        if(type == 2) {
            mSharedPreferences = getSharedPreferences("read",0);
            SharedPreferences.Editor editor2 = mSharedPreferences.edit();
            String readNotSend = getSharedPreferences("read",0).getString("msg_id_not_send","");
            if (readIndex < readIds.length) {
                String readNew = readNotSend;
                if (readNew.equals("")) {
                    readNew = readIds[readIndex];
                } else {
                    readNew += "," + readIds[readIndex];
                }
                editor2.putString("msg_id_not_send", readNew);
                editor2.apply();
                readIndex++;
            }
        }
        if(type == 3) {
            mSharedPreferences = getSharedPreferences("response",0);
            SharedPreferences.Editor editor3 = mSharedPreferences.edit();
            String responseNotSend = getSharedPreferences("response",0).getString("msg_id_not_send","");
            String responseTextNotSend = getSharedPreferences("response",0).getString("msg_text_not_send","");
            if (responseIndex < responseIds.length) {
                String responseNew = responseNotSend;
                String responseText = responseTextNotSend;
                if (responseNew.equals("")) {
                    responseNew = responseIds[responseIndex];
                    // The text at the same index is appended alongside its id, keeping both lists
                    // aligned for the split on ",(?={" in onStartCommand.
                    responseText = responseTexts[responseIndex];
                } else {
                    responseNew += "," + responseIds[responseIndex];
                    responseText += "," + responseTexts[responseIndex];
                }
                editor3.putString("msg_id_not_send", responseNew);
                editor3.putString("msg_text_not_send",responseText);
                editor3.apply();
                responseIndex++;
            }
        }
    }

    @Override
    public void onResult(Object result) {
        // PostCodeTask results arrive here as an Object and are cast to Integer; a result of any
        // other type throws ClassCastException.
        handleSendResult((Integer) result);
    }

    /**
     * Dispatches an HTTP result by its "request_id". A login result (getRequestCode1) stores the
     * body and restarts the service. Other successful results reset the notification state,
     * compare against the cache only for planning and grades, then call showNotifications. Failed
     * results are retried only on "401", by logging in. The outer catch swallows every exception,
     * including a missing request_id, which fails the int unboxing.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(HashMap<String, Object> result) {

        try {
            // Every request this class sends puts its request code first, which is what arrives
            // here as request_id.
            int requestId = (int) result.get("request_id");

            if (requestId == config.getRequestCode1()) {
                if (!result.containsKey("error")) {


                    // The new body replaces user_info, which onStartCommand reads for the token
                    // and the class id.
                    FileCache.writeCache(this, "user_info", false, (String) result.get("body"));

                    // Starting the service again runs onStartCommand once more with the fresh user
                    // info, and the requests are resent.
                    Intent i= new Intent(getApplicationContext(), BackgroundPuller.class);
                    startService(i);
                }
            } else {
                if (!result.containsKey("error")) {
                    // Matches the layout expected in dtstart. A dtstart in any other layout makes
                    // parse throw, which ends the planning loop.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    Calendar calendar = Calendar.getInstance();

                    // These builders get their icon, style, priority, lights and content intent
                    // later in showNotifications, which also replaces this color with
                    // AppUtils.getColorPrimary.
                    eventNewBuilder = new NotificationCompat.Builder(BackgroundPuller.this)
                            .setAutoCancel(true)
                            .setCategory("event")
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setColor(AppUtils.getColorCompat(getApplicationContext(), R.color.school_primary));

                    eventChangeBuilder = new NotificationCompat.Builder(BackgroundPuller.this)
                            .setAutoCancel(true)
                            .setCategory("event")
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setColor(AppUtils.getColorCompat(getApplicationContext(), R.color.school_primary));

                    gradeNewBuilder = new NotificationCompat.Builder(BackgroundPuller.this)
                            .setAutoCancel(true)
                            .setCategory("event")
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setColor(AppUtils.getColorCompat(getApplicationContext(), R.color.school_primary));

                    gradeChangeBuilder = new NotificationCompat.Builder(BackgroundPuller.this)
                            .setAutoCancel(true)
                            .setCategory("event")
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setColor(AppUtils.getColorCompat(getApplicationContext(), R.color.school_primary));

                    // Fresh styles and arrays for each response, so lines from earlier responses
                    // are never repeated.
                    eventNewStyle = new NotificationCompat.InboxStyle();
                    eventChangeStyle = new NotificationCompat.InboxStyle();
                    gradeNewStyle = new NotificationCompat.InboxStyle();
                    gradeChangeStyle = new NotificationCompat.InboxStyle();

                    eventNewJson = new JSONArray();
                    eventChangeJson = new JSONArray();
                    gradeNewJson = new JSONArray();
                    gradeChangeJson = new JSONArray();

                    // Each new event is checked against every cached event by uid. A match with
                    // any differing field adds a changed-event entry, no match adds a new-event
                    // entry, and unchanged matches add nothing.
                    if (requestId == config.planningRequestCode) {
                        try {
                            // A failure anywhere in the loop, such as a null events field or a
                            // parse error, stops it silently. Entries added before the failure are
                            // still shown.
                            Events newEvents = new Gson().fromJson((String) result.get("body"), Events.class);
                            for (Events.Event newEvent : newEvents.getEvents()) {
                                boolean isNew = true;
                                for (Events.Event cachedEvent : events.getEvents()) {
                                    if (newEvent.uid.equals(cachedEvent.uid)) {
                                        // description and location go through TextUtils.equals,
                                        // which treats two nulls as equal. summary, dtstart and
                                        // dtend call equals on the new value, so a null there
                                        // throws and ends the loop.
                                        if (!newEvent.summary.equals(cachedEvent.summary)
                                                || !TextUtils.equals(newEvent.description, cachedEvent.description)
                                                || !TextUtils.equals(newEvent.location, cachedEvent.location)
                                                || !newEvent.dtstart.equals(cachedEvent.dtstart)
                                                || !newEvent.dtend.equals(cachedEvent.dtend)) {
                                            // dtstart is rebuilt as year-month-day, a tab, then
                                            // hour:minute, with single digits padded. Month index
                                            // 2 becomes "03" after the +1, and minute 7 becomes
                                            // "07". Seconds are dropped.
                                            calendar.setTime(formatter.parse(newEvent.dtstart));
                                            int month = calendar.get(Calendar.MONTH) + 1;
                                            String minute;
                                            String months, days, hours;
                                            if (calendar.get(Calendar.MINUTE) < 10)
                                                minute = "0" + calendar.get(Calendar.MINUTE);
                                            else minute = "" + calendar.get(Calendar.MINUTE);
                                            if (month < 10) months = "0" + month;
                                            else months = "" + month;
                                            if (calendar.get(Calendar.DATE) < 10)
                                                days = "0" + calendar.get(Calendar.DATE);
                                            else days = "" + calendar.get(Calendar.DATE);
                                            if (calendar.get(Calendar.HOUR_OF_DAY) < 10)
                                                hours = "0" + calendar.get(Calendar.HOUR_OF_DAY);
                                            else hours = "" + calendar.get(Calendar.HOUR_OF_DAY);
                                            String date = "" + calendar.get(Calendar.YEAR) + "-" + months + "-" + days + "\t" + hours + ":" + minute;
                                            addNotification(getString(R.string.app_name)+getString(R.string.event_update), newEvent.summary,
                                                    String.format(getString(R.string.notification_planning_changed_content), newEvent.location),
                                                    2, String.format(getString(R.string.notification_planning_changed_content_date), date));
                                        }
                                        // Set for every uid match, changed or not, so only uids
                                        // absent from the cache count as new. A uid found twice in
                                        // the cache can add one changed entry per differing copy.
                                        isNew = false;
                                    }
                                }
                                if (isNew) {
                                    calendar.setTime(formatter.parse(newEvent.dtstart));
                                    int month = calendar.get(Calendar.MONTH) + 1;
                                    String minute;
                                    String months, days, hours;
                                    if (calendar.get(Calendar.MINUTE) < 10)
                                        minute = "0" + calendar.get(Calendar.MINUTE);
                                    else minute = "" + calendar.get(Calendar.MINUTE);
                                    if (month < 10) months = "0" + month;
                                    else months = "" + month;
                                    if (calendar.get(Calendar.DATE) < 10)
                                        days = "0" + calendar.get(Calendar.DATE);
                                    else days = "" + calendar.get(Calendar.DATE);
                                    if (calendar.get(Calendar.HOUR_OF_DAY) < 10)
                                        hours = "0" + calendar.get(Calendar.HOUR_OF_DAY);
                                    else hours = "" + calendar.get(Calendar.HOUR_OF_DAY);
                                    String date = "" + calendar.get(Calendar.YEAR) + "-" + months + "-" + days + "\t" + hours + ":" + minute;
                                    // A type-1 entry: the title is the app name plus the added
                                    // label, the content is the event summary, the info is the
                                    // formatted location text, and the date is the formatted
                                    // start.
                                    addNotification(getString(R.string.app_name)+getString(R.string.event_added), newEvent.summary,
                                            String.format(getString(R.string.notification_planning_new_content), newEvent.location),
                                            1, String.format(getString(R.string.notification_planning_new_content_date), date));
                                }
                            }
                        } catch (Exception e) {
                        }
                    } else if (requestId == config.gradesRequestCode) {

                        // Walks trimesters, courses and grades by index in both the new and the
                        // previous arrays, so matching assumes both keep the same order. A
                        // trimester or course index missing from previousGrades, or a null
                        // previousGrades, throws and stops the walk silently, keeping the entries
                        // already added.
                        try {
                            JSONObject json = new JSONObject((String) result.get("body"));
                            JSONArray trimesterList = json.getJSONArray("response");

                            for (int i = 0; i < trimesterList.length(); i++) {
                                JSONArray courseList = trimesterList.getJSONObject(i).getJSONArray("data");
                                // Index i into previousGrades is the same position as in the new
                                // list; there is no lookup by name.
                                JSONArray courseListPrevious = previousGrades.getJSONObject(i).getJSONArray("data");
                                for (int j = 0; j < courseList.length(); j++) {
                                    JSONArray gradeList = courseList.getJSONObject(j).getJSONArray("data");
                                    JSONArray gradeListPrevious = courseListPrevious.getJSONObject(j).getJSONArray("data");
                                    for (int k = 0; k < gradeList.length(); k++) {

                                        JSONObject grade = gradeList.getJSONObject(k);
                                        JSONObject gradePrevious = gradeListPrevious.optJSONObject(k);
                                        // The length test runs first, so gradePrevious, which is
                                        // null past the end of the previous list, is never
                                        // dereferenced in that case. Within range, the two grades
                                        // are compared as whole JSON text, and any difference adds
                                        // a changed-grade entry (type 4).
                                        if (k < gradeListPrevious.length() && !grade.toString().equals(gradePrevious.toString())) {
                                            addNotification(String.format(getString(R.string.notification_grade_changed_title), grade.opt("subject")),
                                                    String.format(getString(R.string.notification_grade_changed_title), grade.opt("comment")),
                                                    String.format(getString(R.string.notification_grade_changed_content), grade.opt("grade"), grade.opt("status")),
                                                    4, null);
                                        } else if (k >= gradeListPrevious.length()) {

                                            // Grades at indices past the previous list's length
                                            // are new (type 3). A list growing from 2 to 3 entries
                                            // adds one new entry, for index 2. Grades removed from
                                            // a list produce nothing.
                                            addNotification(String.format(getString(R.string.notification_grade_new_title), grade.opt("subject")),
                                                    String.format(getString(R.string.notification_grade_new_title), grade.opt("comment")),
                                                    String.format(getString(R.string.notification_grade_new_content), grade.opt("grade"), grade.opt("status")),
                                                    3, null);
                                        }

                                    }
                                }
                            }

                        } catch (Exception e) {
                        }
                    }
                    // Runs for every successful non-login response. For feed responses all four
                    // arrays are empty, so nothing is posted.
                    showNotifications();
                } else {
                    // The error value is compared with the string "401". Any other error is
                    // dropped without a retry.
                    if (result.get("error").equals("401")) {
                        String login = FileCache.readCache(getApplicationContext(), "user_id", false,0L);
                        try {
                            // The login runs on the serial executor with the login request code
                            // and the stored password. Its answer returns to the first branch
                            // above, which stores user_info and restarts the service.
                            new HttpRequestTask(BackgroundPuller.this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, config.getRequestCode1(),
                                    config.getLoginUrl(), login, Config.readUserPassword(getApplicationContext()), HttpRequestTask.CACHE_DISABLED);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * For each non-empty array: adds one inbox line per entry, saves the array in the "notif"
     * preferences, and, if notifications are enabled, posts one notification whose id and
     * pending-intent request code equal the group type.
     */
    private void showNotifications() {

        // A single Intent is shared by all four groups, and each group rewrites the "notification"
        // and "id" extras before building its pending intent.
        Intent intent = new Intent(BackgroundPuller.this, MelvoNorActivity.class);
        SharedPreferences notificationPreferences = getSharedPreferences("notif", MODE_PRIVATE);
        SharedPreferences.Editor editor = notificationPreferences.edit();

        Log.i("NOTIFICATION","NOTIF");
        if (eventNewJson.length() > 0) {
            Log.i(logTag, "eventNewJsonArray");
            try {
                // Each pass overwrites the big title and the builder's title and text, so the last
                // entry supplies them, while every entry's description is added as a line.
                for (eventNewCount = 0; eventNewCount < eventNewJson.length(); eventNewCount++) {
                    eventNewStyle.setBigContentTitle(eventNewJson.getJSONObject(eventNewCount).getString("summary"))
                            .addLine(eventNewJson.getJSONObject(eventNewCount).getString("description"));
                    eventNewBuilder.setContentTitle(eventNewJson.getJSONObject(eventNewCount).getString("summary"))
                            .setContentText(eventNewJson.getJSONObject(eventNewCount).getString("description"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Example: 10 entries leave eventNewCount at 10 and set the summary to "+3". If a
            // lookup fails partway through, the count is the index that was reached.
            if (eventNewCount > 7) eventNewStyle.setSummaryText("+" + (eventNewCount - 7));

            // The array is saved under notif_event_new whether or not notifications are enabled
            // below.
            if (eventNewCount > 0) {
                Log.i(logTag, "hello eventNew");
                intent.putExtra("notification", eventNewJson.toString());
                intent.putExtra("id", 1);
                editor.putString("notif_event_new", eventNewJson.toString());
                editor.apply();
            }

            if(AppUtils.areNotificationsEnabled(getApplicationContext())) {
                // Request code 1 matches notification id 1, so each group gets its own pending
                // intent. FLAG_ONE_SHOT lets it be sent only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(BackgroundPuller.this, 1, intent, PendingIntent.FLAG_ONE_SHOT);

                eventNewBuilder.setSmallIcon(R.drawable.ic_event_white_24dp)
                        .setStyle(eventNewStyle)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setLights(Color.CYAN, 1000, 5000)
                        .setContentIntent(pendingIntent)
                        .setColor(AppUtils.getColorPrimary(getApplicationContext()));
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting with id 1 replaces any earlier new-event notification still on screen.
                notificationManager.notify(1, eventNewBuilder.build());
            }
        }

        // Same steps for changed events, using id and request code 2 and the key
        // notif_event_change.
        if (eventChangeJson.length() > 0) {
            Log.i(logTag, "eventChangeJsonArray");
            try {
                for (eventChangeCount = 0; eventChangeCount < eventChangeJson.length(); eventChangeCount++) {
                    eventChangeStyle.setBigContentTitle(eventChangeJson.getJSONObject(eventChangeCount).getString("summary"))
                            .addLine(eventChangeJson.getJSONObject(eventChangeCount).getString("description"));
                    eventChangeBuilder.setContentTitle(eventChangeJson.getJSONObject(eventChangeCount).getString("summary"))
                            .setContentText(eventChangeJson.getJSONObject(eventChangeCount).getString("description"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (eventChangeCount > 7) eventChangeStyle.setSummaryText("+" + (eventChangeCount - 7));
            if (eventChangeCount > 0) {
                Log.i(logTag, "hello eventChange");
                intent.putExtra("notification", eventChangeJson.toString());
                intent.putExtra("id", 2);
                editor.putString("notif_event_change", eventChangeJson.toString());
                editor.apply();
            }
            if(AppUtils.areNotificationsEnabled(getApplicationContext())) {
                PendingIntent pendingIntent2 = PendingIntent.getActivity(BackgroundPuller.this, 2, intent, PendingIntent.FLAG_ONE_SHOT);

                eventChangeBuilder.setSmallIcon(R.drawable.ic_event_white_24dp)
                        .setStyle(eventChangeStyle)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setLights(Color.CYAN, 1000, 5000)
                        .setContentIntent(pendingIntent2)
                        .setColor(AppUtils.getColorPrimary(getApplicationContext()));
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(2, eventChangeBuilder.build());
            }
        }

        // Same steps for new grades, using the school icon, id and request code 3, and the key
        // notif_grade_new.
        if (gradeNewJson.length() > 0) {
            Log.i(logTag, "gradeNewJsonArray");
            try {
                for (gradeNewCount = 0; gradeNewCount < gradeNewJson.length(); gradeNewCount++) {
                    gradeNewStyle.setBigContentTitle(gradeNewJson.getJSONObject(gradeNewCount).getString("summary"))
                            .addLine(gradeNewJson.getJSONObject(gradeNewCount).getString("description"));
                    gradeNewBuilder.setContentTitle(gradeNewJson.getJSONObject(gradeNewCount).getString("summary"))
                            .setContentText(gradeNewJson.getJSONObject(gradeNewCount).getString("description"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (gradeNewCount > 7) gradeNewStyle.setSummaryText("+" + (gradeNewCount - 7));
            if (gradeNewCount > 0) {
                Log.i(logTag, "hello gradeNew");
                intent.putExtra("notification", gradeNewJson.toString());
                intent.putExtra("id", 3);
                editor.putString("notif_grade_new", gradeNewJson.toString());
                editor.apply();
            }
            if(AppUtils.areNotificationsEnabled(getApplicationContext())) {
                PendingIntent pendingIntent3 = PendingIntent.getActivity(BackgroundPuller.this, 3, intent, PendingIntent.FLAG_ONE_SHOT);

                gradeNewBuilder.setSmallIcon(R.drawable.ic_school_white_24dp)
                        .setStyle(gradeNewStyle)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setLights(Color.CYAN, 1000, 5000)
                        .setContentIntent(pendingIntent3)
                        .setColor(AppUtils.getColorPrimary(getApplicationContext()));
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(3, gradeNewBuilder.build());
            }
        }
        // Same steps for changed grades, using id and request code 4 and the key
        // notif_grade_change.
        if (gradeChangeJson.length() > 0) {
            Log.i(logTag, "gradeChangeJsonArray");
            try {
                for (gradeChangeCount = 0; gradeChangeCount < gradeChangeJson.length(); gradeChangeCount++) {
                    gradeChangeStyle.setBigContentTitle(gradeChangeJson.getJSONObject(gradeChangeCount).getString("summary"))
                            .addLine(gradeChangeJson.getJSONObject(gradeChangeCount).getString("description"));
                    gradeChangeBuilder.setContentTitle(gradeChangeJson.getJSONObject(gradeChangeCount).getString("summary"))
                            .setContentText(gradeChangeJson.getJSONObject(gradeChangeCount).getString("description"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // As above, entries beyond seven show as a "+n" summary; 9 changed grades give "+2".
            if (gradeChangeCount > 7) gradeChangeStyle.setSummaryText("+" + (gradeChangeCount - 7));

            if (gradeChangeCount > 0) {
                intent.putExtra("notification", gradeChangeJson.toString());
                intent.putExtra("id", 4);
                Log.i(logTag, "hello gradeNew");
                editor.putString("notif_grade_change", gradeChangeJson.toString());
                editor.apply();
            }
            if(AppUtils.areNotificationsEnabled(getApplicationContext())) {
                PendingIntent pendingIntent4 = PendingIntent.getActivity(BackgroundPuller.this, 4, intent, PendingIntent.FLAG_ONE_SHOT);

                gradeChangeBuilder.setSmallIcon(R.drawable.ic_school_white_24dp)
                        .setStyle(gradeChangeStyle)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setLights(Color.CYAN, 1000, 5000)
                        .setContentIntent(pendingIntent4)
                        .setColor(AppUtils.getColorPrimary(getApplicationContext()));
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(4, gradeChangeBuilder.build());
            }
        }
    }

    /**
     * Packs its arguments into one JSON object and appends it to the array for types 1 to 4; any
     * other type is dropped. title is stored as "summary", content as "description" and
     * description as "info", the keys that showNotifications reads.
     */
    private void addNotification(String title, String content, String description, int type, String date) {

        JSONObject append = new JSONObject();
        // The four cases differ only in the array they append to.
        switch (type) {
            case 1:
                try {
                    append.put("type", type);
                    append.put("summary", title);
                    append.put("description", content);
                    append.put("info", description);
                    // The grade branches pass a null date, and org.json's put removes a key given
                    // null, so grade entries carry no "date" key.
                    append.put("date", date);
                    eventNewJson.put(append);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case 2:
                try {
                    append.put("type", type);
                    append.put("summary", title);
                    append.put("description", content);
                    append.put("info", description);
                    append.put("date", date);
                    eventChangeJson.put(append);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 3:
                try {
                    append.put("type", type);
                    append.put("summary", title);
                    append.put("description", content);
                    append.put("info", description);
                    append.put("date", date);
                    gradeNewJson.put(append);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 4:
                try {
                    append.put("type", type);
                    append.put("summary", title);
                    append.put("description", content);
                    append.put("info", description);
                    append.put("date", date);
                    gradeChangeJson.put(append);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

}
