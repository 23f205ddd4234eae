/*
 * Turns a new planning into a list of change entries and shows them in a dialog.
 * buildPlanningChanges compares incoming events with the cached planning by uid. It emits one
 * JSONObject per reported event: type 1 for a uid not in the cache, type 2 for a cached event
 * whose fields changed. showPlanningUpdateDialog lays the type 1 rows out under one header and the
 * type 2 rows under a second header with a separator. Each entry carries "summary", which is the
 * section header text, plus "description", "info" and "date".
 */
package com.melvonor.appschov2.mClass;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mObject.Events;
import com.melvonor.appschov2.util.Config;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanningUpdateHelper {

    //Tag
    private static String TAG = "PlanningUpdateTools";

    /**
     * Build Planning updates dialog
     * @param notifications - information about changes
     * @param activity - activity which displays the dialog
     */
    public static AlertDialog showPlanningUpdateDialog(JSONArray notifications, final Activity activity) {
        // The dialog is built but not shown; the caller must call show. Any exception, such as a
        // missing key, makes the method return null.
        AlertDialog alertDialog = null;
        try {
            //Initialize dialog components
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogBox = inflater.inflate(R.layout.dialog_box, null);
            alert.setView(dialogBox);
            // Rows are added in order: the added header, the added rows, then the updated header
            // and its rows.
            ViewGroup recyclerView = (ViewGroup) dialogBox.findViewById(R.id.recyclerViewDialog);

            //Title
            View titleView = inflater.inflate(R.layout.row_dialog_box, null);
            TextView title_content = (TextView) titleView.findViewById(R.id.title_content_dialog);
            TextView content_dialog = (TextView) titleView.findViewById(R.id.content_dialog);
            TextView content_dialog_date = (TextView) titleView.findViewById(R.id.content_dialog_date);

            //Hide Title information
            title_content.setVisibility(View.GONE);
            content_dialog.setVisibility(View.GONE);
            content_dialog_date.setVisibility(View.GONE);

            TextView title = (TextView) titleView.findViewById(R.id.title_dialog);
            // The header of the added section takes its summary from the added rows below, and
            // stays hidden without them. An empty array throws here, and the method then returns
            // null.
            title.setText(notifications.getJSONObject(0).getString("summary"));
            title.setVisibility(View.GONE);
            recyclerView.addView(titleView);

            // Ends as the index of the last entry whose type is not 1; only that entry's summary
            // is used, as the updated header.
            int updatedIndex = -1;

            //Display ADDED events
            for (int i = 0; i < notifications.length(); i++) {
                // Each added entry rewrites the shared header, so its text comes from the last
                // type 1 entry.
                if (notifications.getJSONObject(i).getInt("type") == 1) {
                    title.setText(notifications.getJSONObject(i).getString("summary"));
                    title.setVisibility(View.VISIBLE);
                    View view = inflater.inflate(R.layout.row_dialog_box, null);
                    TextView titleContentDialog = (TextView) view.findViewById(R.id.title_content_dialog);
                    TextView contentDialog = (TextView) view.findViewById(R.id.content_dialog);
                    TextView contentDialogDate = (TextView) view.findViewById(R.id.content_dialog_date);
                    //Add informations to dialog box
                    titleContentDialog.setText(notifications.getJSONObject(i).getString("description"));
                    contentDialog.setText(notifications.getJSONObject(i).getString("info"));
                    if (notifications.getJSONObject(i).has("date")) {
                        // A date of two characters or fewer is hidden. When the key is absent, the
                        // row keeps the layout's own visibility.
                        if (notifications.getJSONObject(i).getString("date").length() > 2) {
                            contentDialogDate.setVisibility(View.VISIBLE);
                            contentDialogDate.setText(notifications.getJSONObject(i).getString("date"));
                        } else {
                            contentDialogDate.setVisibility(View.GONE);
                        }
                    }
                    //Add information row to dialog box
                    recyclerView.addView(view);
                } else {
                    // Any type other than 1 sets this, so an entry of a third type still brings up
                    // the updated header even though the loop below adds no row for it.
                    updatedIndex = i;
                }
            }

            //Display UPDATED events
            if (updatedIndex != -1) {
                String summary = notifications.getJSONObject(updatedIndex).getString("summary");
                View view_title = inflater.inflate(R.layout.row_dialog_box, null);

                //Initialize Title component
                TextView title_content_delete = (TextView) view_title.findViewById(R.id.title_content_dialog);
                TextView content_dialog_delete = (TextView) view_title.findViewById(R.id.content_dialog);
                TextView content_dialog_date_delete = (TextView) view_title.findViewById(R.id.content_dialog_date);
                //Hide Title information
                title_content_delete.setVisibility(View.GONE);
                content_dialog_delete.setVisibility(View.GONE);
                content_dialog_date_delete.setVisibility(View.GONE);
                //Set Separator
                View separator = view_title.findViewById(R.id.separator);
                // Only this second header shows the separator, which sets it apart from the added
                // section.
                separator.setVisibility(View.VISIBLE);

                TextView title_delete = (TextView) view_title.findViewById(R.id.title_dialog);
                title_delete.setText(summary);
                title_delete.setVisibility(View.VISIBLE);
                recyclerView.addView(view_title);

                for (int i = 0; i < notifications.length(); i++) {
                    // Only type 2 entries get rows here, in array order.
                    if (notifications.getJSONObject(i).getInt("type") == 2) {
                        View view = inflater.inflate(R.layout.row_dialog_box, null);
                        TextView titleContentDialog = (TextView) view.findViewById(R.id.title_content_dialog);
                        TextView contentDialog = (TextView) view.findViewById(R.id.content_dialog);
                        TextView contentDialogDate = (TextView) view.findViewById(R.id.content_dialog_date);
                        //Add informations to dialog box
                        titleContentDialog.setText(notifications.getJSONObject(i).getString("description"));
                        contentDialog.setText(notifications.getJSONObject(i).getString("info"));
                        if(notifications.getJSONObject(i).has("date")){
                            if(notifications.getJSONObject(i).getString("date").length() > 2){
                                contentDialogDate.setVisibility(View.VISIBLE);
                                contentDialogDate.setText(notifications.getJSONObject(i).getString("date"));
                            }else{
                                contentDialogDate.setVisibility(View.GONE);
                            }
                        }
                        //Add information row to dialog box
                        recyclerView.addView(view);
                    }
                }
            }

            //Create Dialog with Ok button
            alert.setPositiveButton("Ok", null);
            // The Ok button has no listener, so pressing it just dismisses the dialog.
            alertDialog = alert.create();
        } catch (Exception e) {
            alertDialog = null;
        }
        return alertDialog;

    }

    /**
     * The context is cast directly, so it must be the Config application object. inputData must
     * hold the new planning as a JSON string under "body". Events dropped from the planning
     * produce no entry.
     */
    public static JSONArray buildPlanningChanges(HashMap<String, Object> inputData, Context context) {
        //Loading Configuration Context
        Config config = (Config) context;

        //retrieve planning changes to display to user
        JSONArray notifications = new JSONArray();

        //to deserialize objects from an API
        final Gson gson = new Gson();

        //Planning currently cached and planning received from update
        Events actual = null;
        Events future;

        //try loading current planning from cache
        try {
            // Without a cache file, actual stays null and every incoming event is reported as
            // added.
            String json = FileCache.readCache(context, config.planningUrl, true, 0L);
            //to deserialize objects from cache
            actual = gson.fromJson(json, Events.class);
        } catch (FileNotFoundException e) {
        }

        try {
            //to build dates from strings
            Calendar calendar = Calendar.getInstance();
            // dtstart must match this pattern. A value that does not throws ParseException, which
            // ends the whole comparison and returns the entries found so far.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            //loading future planning received from update
            future = gson.fromJson((String) inputData.get("body"), Events.class);

            //searching differences
            for (Events.Event currentEvent : future.getEvents()) {
                boolean added = true;
                if (actual != null) {
                    // Every cached event is checked, so a uid cached twice yields two type 2
                    // entries when it changes. A null uid on the new event throws.
                    for (Events.Event event : actual.getEvents()) {
                        if (currentEvent.uid.equals(event.uid)) {
                            added = false;
                            // A null summary, dtstart or dtend in the new planning throws
                            // NullPointerException, which is not caught here.
                            if (!(currentEvent.summary.equals(event.summary) && TextUtils.equals(currentEvent.description, event.description) && TextUtils.equals(currentEvent.location, event.location) && currentEvent.dtstart.equals(event.dtstart) && currentEvent.dtend.equals(event.dtend))) {
                                // Zero-pads month, day, hour and minute and joins them as
                                // year-month-day, a tab, then hour:minute; month 3 and minute 7
                                // become "03" and "07". Calendar months start at 0, hence the + 1.
                                calendar.setTime(sdf.parse(currentEvent.dtstart));
                                int month = calendar.get(Calendar.MONTH) + 1;
                                String min = calendar.get(Calendar.MINUTE) < 10 ? '0' + "" + calendar.get(Calendar.MINUTE) : "" + calendar.get(Calendar.MINUTE);
                                String m = month < 10 ? '0' + "" + month : "" + month;
                                String day = calendar.get(Calendar.DAY_OF_MONTH) < 10 ? '0' + "" + calendar.get(Calendar.DAY_OF_MONTH) : "" + calendar.get(Calendar.DAY_OF_MONTH);
                                String hour = calendar.get(Calendar.HOUR_OF_DAY) < 10 ? '0' + "" + calendar.get(Calendar.HOUR_OF_DAY) : "" + calendar.get(Calendar.HOUR_OF_DAY);
                                String date = "" + calendar.get(Calendar.YEAR) + "-" + m + "-" + day + "\t" + hour + ":" + min;
                                JSONObject notification = new JSONObject();
                                notification.put("type", 2);
                                // App name plus the update label; the dialog shows it as the
                                // updated header.
                                notification.put("summary", context.getString(R.string.app_name) + context.getString(R.string.event_update));
                                notification.put("description", currentEvent.summary);
                                // info and date fill the placeholders of their string resources
                                // with the location and the formatted start.
                                notification.put("info", String.format(context.getString(R.string.notification_planning_changed_content), currentEvent.location));
                                notification.put("date", String.format(context.getString(R.string.notification_planning_changed_content_date), date));
                                notifications.put(notification);
                            }
                        }
                    }
                }
                if (added) {
                    // Formats the start the same way as the changed case.
                    calendar.setTime(sdf.parse(currentEvent.dtstart));
                    int month = calendar.get(Calendar.MONTH) + 1;
                    String min = calendar.get(Calendar.MINUTE) < 10 ? '0' + "" + calendar.get(Calendar.MINUTE) : "" + calendar.get(Calendar.MINUTE);
                    String m = month < 10 ? '0' + "" + month : "" + month;
                    String day = calendar.get(Calendar.DAY_OF_MONTH) < 10 ? '0' + "" + calendar.get(Calendar.DAY_OF_MONTH) : "" + calendar.get(Calendar.DAY_OF_MONTH);
                    String hour = calendar.get(Calendar.HOUR_OF_DAY) < 10 ? '0' + "" + calendar.get(Calendar.HOUR_OF_DAY) : "" + calendar.get(Calendar.HOUR_OF_DAY);
                    String date = calendar.get(Calendar.YEAR) + "-" + m + "-" + day + "\t" + hour + ":" + min;
                    JSONObject notification = new JSONObject();
                    notification.put("type", 1);
                    // App name plus the added label; the dialog shows it over the added rows.
                    notification.put("summary", context.getString(R.string.app_name) + context.getString(R.string.event_added));
                    notification.put("description", currentEvent.summary);
                    notification.put("info", String.format(context.getString(R.string.notification_planning_new_content), currentEvent.location));
                    notification.put("date", String.format(context.getString(R.string.notification_planning_new_content_date), date));
                    notifications.put(notification);
                }
            }
        } catch (ParseException | JSONException e) {
            // Parse and JSON errors are logged and the partial list is returned; Gson parse errors
            // are not caught.
            e.printStackTrace();
        }
        return notifications;
    }

}
