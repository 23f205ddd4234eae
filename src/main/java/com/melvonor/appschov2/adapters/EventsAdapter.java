/*
 * Shows a list of events as cards in a RecyclerView, each event being a map of text fields such as
 * title, content, location and start and end times. When the adapter gets search text, bindEvent
 * underlines that text in the title, content, location and date. Otherwise it shows the fields as
 * they are. The context captured when a row is inflated is used later to tint the progress bar
 * during binding. A reminder button copies the clicked event into static fields, checks the
 * calendar permissions through the fragment, and then addToCalendar writes a calendar row from
 * those fields.
 */
package com.melvonor.appschov2.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventsAdapter extends RecyclerView.Adapter {

    /**
     * One map per event. "title", "content" and "start" are read for every row, "location" and
     * "end" only when the key is present, and "description" only when the reminder button is
     * clicked. A map without "title" or "content" throws in bindEvent when replace is called on
     * null.
     */
    private ArrayList<HashMap<String, String>> items;
    /**
     * Set only in createEventsViewHolder. RecyclerView creates a holder before it binds one, so
     * bindEvent can use it for the primary color.
     */
    private Context context;
    /**
     * These fields hold the event picked by the last reminder click. addToCalendar reads only
     * these fields, so they must be set before it runs. They are shared by every events list, as
     * the fragment's adapter may be another list than the one clicked (after a search).
     */
    private static String eventTitle;
    private static String eventDescription;
    private static String eventLocation;
    private static long eventStart;
    private static long eventEnd;

    private String tag = this.getClass().getSimpleName();
    /**
     * An empty string selects plain binding, and any other text selects the underlining branch of
     * bindEvent. It must not be null, because bindEvent calls isEmpty on it.
     */
    private String highlight = "";
    /**
     * Gives the context for the permission check and receives the permission request, so the grant
     * result goes to this fragment.
     */
    private android.support.v4.app.Fragment fragment;

    public EventsAdapter(ArrayList<HashMap<String, String>> items, android.support.v4.app.Fragment fragment){
        this.items = items;
        this.fragment = fragment;
    }

    /**
     * Same as the first constructor, but the search text makes bindEvent underline matches.
     */
    public EventsAdapter(ArrayList<HashMap<String, String>> items, String highlight, android.support.v4.app.Fragment fragment){
        this.items = items;
        this.highlight = highlight;
        this.fragment = fragment;
    }

    /**
     * Looks up every view of one inflated row once, so that each rebind only goes through the
     * getters.
     */
    public static class EventsViewHolder extends RecyclerView.ViewHolder{

        private String logTag = getClass().getName();

        private final CardView card;
        private final ImageView bigImage;
        private final TextView  titleView;
        private final TextView  contentView;
        private final LinearLayout timeLayout;
        private final TextView timeView;
        private final LinearLayout locationLayout;
        private final TextView  locationView;
        private final View dividerView;
        private final ImageView smallImage;
        private final Button reminderButton;
        private final ProgressBar progressBar;

        public EventsViewHolder(View itemView){
            super(itemView);

            // The row click only logs the adapter position. The reminder button is the only action
            // a row has.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(logTag, "Element " + getAdapterPosition() + " clicked.");
                }
            });

            card = (CardView) itemView.findViewById(R.id.events_read);
            bigImage = (ImageView) itemView.findViewById(R.id.img_big_row_events);
            titleView = (TextView) itemView.findViewById(R.id.title_row_events);
            contentView = (TextView) itemView.findViewById(R.id.content_row_events);
            timeLayout = (LinearLayout) itemView.findViewById(R.id.time_row_events);
            timeView = (TextView) itemView.findViewById(R.id.time_text_row_events);
            locationLayout = (LinearLayout) itemView.findViewById(R.id.location_row_events);
            locationView = (TextView) itemView.findViewById(R.id.location_text_row_events);
            dividerView = itemView.findViewById(R.id.divider_row_events);
            smallImage = (ImageView) itemView.findViewById(R.id.img_small_row_events);
            reminderButton = (Button) itemView.findViewById(R.id.events_reminder);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarSmallEvents);
        }

        public TextView getContentView(){
            return this.contentView;
        }

        public ImageView getSmallImage(){
            return this.smallImage;
        }

        public Button getReminderButton(){
            return this.reminderButton;
        }

        public LinearLayout getTimeLayout(){
            return this.timeLayout;
        }

        public TextView getTimeView(){
            return this.timeView;
        }

        public LinearLayout getLocationLayout(){
            return this.locationLayout;
        }

        public TextView getLocationView(){
            return this.locationView;
        }

        public View getDividerView(){
            return this.dividerView;
        }

        public ProgressBar getProgressBar(){
            return this.progressBar;
        }


        public ImageView getBigImage(){
            return this.bigImage;
        }


        public TextView getTitleView(){
            return this.titleView;
        }

    }

    @Override
    public int getItemCount(){
        return this.items.size();
    }

    /**
     * Inflates without attaching to the parent (false), because RecyclerView attaches the row
     * itself. It also records the parent's context for bindEvent.
     */
    public EventsViewHolder createEventsViewHolder(ViewGroup parent, int viewType){
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View eventsView = inflater.inflate(R.layout.row_events, parent, false);
        this.context = parent.getContext();

        return new EventsViewHolder(eventsView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return this.createEventsViewHolder(parent, viewType);
    }

    /**
     * Builds a timed (ALL_DAY 0) event with HAS_ALARM set in calendar id 1, from the static fields
     * the last reminder click filled. The time zone is UTC because DTSTART and DTEND hold epoch
     * milliseconds, not local wall-clock values.
     */
    public void addToCalendar(View vi){
        ContentValues event = new ContentValues();

        event.put(CalendarContract.Events.CALENDAR_ID, 1);
        event.put(CalendarContract.Events.TITLE, this.eventTitle);
        event.put(CalendarContract.Events.DESCRIPTION, this.eventDescription);
        event.put(CalendarContract.Events.EVENT_LOCATION, this.eventLocation);
        event.put(CalendarContract.Events.DTSTART, this.eventStart);
        event.put(CalendarContract.Events.DTEND, this.eventEnd);
        event.put(CalendarContract.Events.ALL_DAY, 0);
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());

        Log.d(tag, "eventToCalendar: " + event.getAsString(CalendarContract.Events.TITLE));
        Log.d(tag, "eventToCalendar: " + event.getAsString(CalendarContract.Events.DESCRIPTION));
        Log.d(tag, "eventToCalendar: " + event.getAsString(CalendarContract.Events.EVENT_LOCATION));
        Log.d(tag, "eventToCalendar: " + event.getAsLong(CalendarContract.Events.DTSTART));
        Log.d(tag, "eventToCalendar: " + event.getAsLong(CalendarContract.Events.DTEND));

        // Inserts through the calendar provider's events table. This needs WRITE_CALENDAR, which
        // the reminder click checks before it calls this method. The toast follows the insert
        // call.
        Uri eventInserted = Uri.parse("content://com.android.calendar/events");
        vi.getContext().getContentResolver().insert(eventInserted, event);
        Toast.makeText(vi.getContext(), vi.getContext().getResources().getString(R.string.events_added), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        // The cast holds because onCreateViewHolder only ever returns EventsViewHolder.
        EventsViewHolder eventsHolder = (EventsViewHolder) holder;

        this.bindEvent(eventsHolder, position);
    }

    /**
     * Fills one row in one of two modes, chosen by highlight, and then applies the steps both
     * modes share: hiding both images, hiding the divider, and wiring the reminder button.
     */
    public void bindEvent(EventsViewHolder holder, final int position){
        // A recycled row may come with the location row hidden for an earlier event.
        holder.getLocationLayout().setVisibility(View.VISIBLE);
        if (!this.highlight.isEmpty() && this.highlight.length() > 0) {
            // The replacements run on the raw field, and then Html.fromHtml turns it into plain
            // visible text. The search therefore matches what the user sees, not the markup. The
            // underline tags added later are parsed by a second fromHtml.
            String title = Html.fromHtml(this.items.get(position).get("title").replace("\\u0026", " &").replace("#65279;", " ").replace("\\", "")).toString();
            String content = Html.fromHtml(this.items.get(position).get("content").replace("\\u0026", " &").replace("#65279;", " ").replace("\\", "")).toString();
            String location = "";
            String completeDate = "";

            if (this.items.get(position).containsKey("location")) {
                location = this.items.get(position).get("location");
            }

            // The start is parsed with a numeric zone offset and shown as a LONG date in the
            // device locale. An end is appended as " - end" only if it formats to a different day,
            // so an event from morning to evening shows one date. Any exception leaves
            // completeDate empty, so the time row shows no text.
            try {
                SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
                Date dateStart = date.parse(this.items.get(position).get("start"));
                DateFormat f = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                String sDateStart = f.format(dateStart);
                String sDateEnd = "";

                if (this.items.get(position).containsKey("end")) {
                    Date dateEnd = date.parse(this.items.get(position).get("end"));

                    if (!f.format(dateStart).equals(f.format(dateEnd))) {
                        sDateEnd = " - " + f.format(dateEnd);
                    }
                }
                completeDate = sDateStart + sDateEnd;
            } catch (Exception e){
                e.printStackTrace();
            }

            Log.i(this.tag, "real Date : " + completeDate);

            holder.getProgressBar().getIndeterminateDrawable().setColorFilter(AppUtils.getColorPrimary(this.context), PorterDuff.Mode.SRC_ATOP);

            // underline each occurrence of the searched text, ignoring case
            Pattern pTitle = Pattern.compile(Pattern.quote(highlight), Pattern.CASE_INSENSITIVE);
            // Pattern.quote makes the search text literal, so characters such as "." or "(" match
            // only themselves. CASE_INSENSITIVE applies only to this first find.
            Pattern pContent = Pattern.compile(Pattern.quote(highlight), Pattern.CASE_INSENSITIVE);
            Pattern pLocation = Pattern.compile(Pattern.quote(highlight), Pattern.CASE_INSENSITIVE);
            Pattern pDate = Pattern.compile(Pattern.quote(highlight), Pattern.CASE_INSENSITIVE);
            Matcher mTitle = pTitle.matcher(title);
            Matcher mContent = pContent.matcher(content);
            Matcher mLocation = pLocation.matcher(location);
            Matcher mDate = pDate.matcher(completeDate);

            // group(0) is the exact text of the first match. The split that follows is
            // case-sensitive on that text. For search "fair" and title "Book Fair and fair", the
            // match is "Fair", the pieces are ["Book ", " and fair"], and the result is "Book
            // <u>Fair</u> and fair". Only occurrences spelled with the same case as the first
            // match get the underline.
            if (mTitle.find()) {
                String toHighlight = "";
                try {
                    toHighlight = mTitle.group(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The limit -1 keeps trailing empty pieces, so a match at the very end still
                // yields a last "" piece and gets wrapped by the loop.
                String firsts[] = title.split(Pattern.quote(toHighlight), -1);

                for (int i = 0; i < firsts.length; i++) {
                    if (i == 0) {
                        title = firsts[i];
                    } else {
                        title += "<u>" + toHighlight + "</u>" + firsts[i];
                    }
                }

                if (firsts.length > 0 && title.equals(firsts[0])) {
                    title = firsts[0] + "<u>" + toHighlight + "</u>";
                }
                holder.getTitleView().setText(Html.fromHtml(title));
            } else {
                holder.getTitleView().setText(Html.fromHtml(title));
            }

            // Same underlining steps as the title, applied to the decoded content.
            if (mContent.find()) {
                String toHighlight = "";
                try {
                    toHighlight = mContent.group(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String firsts[] = content.split(Pattern.quote(toHighlight), -1);

                for (int i = 0; i < firsts.length; i++) {
                    if (i == 0) {
                        content = firsts[i];
                    } else {
                        content += "<u>" + toHighlight + "</u>" + firsts[i];
                    }
                }

                if (firsts.length > 0 && content.equals(firsts[0])) {
                    content = firsts[0] + "<u>" + toHighlight + "</u>";
                }
                holder.getContentView().setText(Html.fromHtml(content));
            } else {
                holder.getContentView().setText(Html.fromHtml(content));
            }

            // The location is used as stored, without the HTML decoding given to title and
            // content, before the underline tags are added.
            if (this.items.get(position).containsKey("location")) {
                if (mLocation.find()) {
                    String toHighlight = "";
                    try {
                        toHighlight = mLocation.group(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String firsts[] = location.split(Pattern.quote(toHighlight), -1);

                    for (int i = 0; i < firsts.length; i++) {
                        if (i == 0) {
                            location = firsts[i];
                        } else {
                            location += "<u>" + toHighlight + "</u>" + firsts[i];
                        }
                    }

                    if (firsts.length > 0 && location.equals(firsts[0])) {
                        location = firsts[0] + "<u>" + toHighlight + "</u>";
                    }
                    holder.getLocationView().setText(Html.fromHtml(location));
                } else {
                    holder.getLocationView().setText(Html.fromHtml(location));
                }
            } else {
                // An event without a location hides the whole location row, including its icon
                // layout.
                holder.getLocationLayout().setVisibility(View.GONE);
            }

            // The date is matched against the formatted text. For example, a search for a month
            // name underlines it inside the LONG date.
            if (mDate.find()) {
                Log.i(this.tag, "real Date : " + completeDate);
                String toHighlight = "";
                try {
                    toHighlight = mDate.group(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String firsts[] = completeDate.split(Pattern.quote(toHighlight), -1);

                for (int i = 0; i < firsts.length; i++) {
                    if (i == 0) {
                        completeDate = firsts[i];
                    } else {
                        completeDate += "<u>" + toHighlight + "</u>" + firsts[i];
                    }
                }

                if (firsts.length > 0 && completeDate.equals(firsts[0])) {
                    completeDate = firsts[0] + "<u>" + toHighlight + "</u>";
                }

                holder.getTimeView().setText(Html.fromHtml(completeDate));
            } else {
                holder.getTimeView().setText(Html.fromHtml(completeDate));
            }
        } else {
            // Plain mode applies the same replacements and passes the result of fromHtml straight
            // to the views, with no round trip through plain text.
            holder.getTitleView().setText(Html.fromHtml(this.items.get(position).get("title").replace("\\u0026", " &").replace("#65279;", " ").replace("\\", "")));
            holder.getContentView().setText(Html.fromHtml(this.items.get(position).get("content").replace("\\u0026", " &").replace("#65279;", " ").replace("\\", "")));
            holder.getBigImage().setVisibility(View.GONE);
            holder.getSmallImage().setVisibility(View.GONE);

            // Here the location text is set as a plain string, not parsed as HTML.
            if (this.items.get(position).containsKey("location")) {
                holder.getLocationView().setText(this.items.get(position).get("location"));
            } else {
                holder.getLocationLayout().setVisibility(View.GONE);
            }

            // Same date building as the highlighting branch, but only ParseException is caught. In
            // that case the time row is emptied and hidden.
            try {
                SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
                Date dateStart = date.parse(this.items.get(position).get("start"));
                DateFormat f = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                String sDateStart = f.format(dateStart);
                String sDateEnd = "";

                if (this.items.get(position).containsKey("end")) {
                    Date dateEnd = date.parse(this.items.get(position).get("end"));

                    if (!f.format(dateStart).equals(f.format(dateEnd))) {
                        sDateEnd = " - " + f.format(dateEnd);
                    }
                }

                holder.getTimeView().setText(sDateStart + sDateEnd);
            } catch (ParseException e) {
                holder.getTimeView().setText("");
                holder.getTimeLayout().setVisibility(View.GONE);
            }
        }

        // Both image views are hidden whichever branch ran, so these rows never show a picture.
        holder.getBigImage().setVisibility(View.GONE);
        holder.getSmallImage().setVisibility(View.GONE);

        // The divider separates the time and location rows from the rest of the card, so it is
        // hidden when neither row is visible.
        if (holder.getTimeLayout().getVisibility() != View.VISIBLE && holder.getLocationLayout().getVisibility() != View.VISIBLE) {
            holder.getDividerView().setVisibility(View.GONE);
        }

        // The position is stored on the button and read back at click time, so the listener looks
        // up the event through the tag.
        holder.getReminderButton().setTag(position);

        holder.getReminderButton().setOnClickListener(new View.OnClickListener(){
            @pub.devrel.easypermissions.AfterPermissionGranted(1)
            @Override
            public void onClick(final View vi){

                // The event is taken from this adapter's list and then copied into the static
                // fields. addToCalendar can then run from any adapter instance, including after a
                // permission grant.
                HashMap<String, String> event = items.get((Integer) vi.getTag());
                SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());

                try {
                    eventTitle = event.get("title");
                    eventDescription = event.get("description");
                    eventLocation = event.get("location");
                    // The times are epoch milliseconds, and the " Z " offset in the text is
                    // already applied. If a parse fails, the five fields keep whatever values they
                    // held before. An event without an end ends when it starts.
                    eventStart = date.parse(event.get("start")).getTime();
                    // A missing "end" key makes the end equal the start, so the calendar event has
                    // zero length.
                    eventEnd = date.parse(event.containsKey("end") ? event.get("end") : event.get("start")).getTime();
                } catch (ParseException pE){
                    pE.printStackTrace();
                }

                // Both read and write calendar permissions are required together. EasyPermissions
                // reports them as granted only when all are held.
                final String[] perms = {android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR};

                // With the permissions already held, the event is inserted at once. Otherwise the
                // fragment asks for them with request code 1 and the rationale string. The chosen
                // event stays in the static fields while the request is pending.
                if(pub.devrel.easypermissions.EasyPermissions.hasPermissions(fragment.getContext(), perms)) {
                    addToCalendar(vi);
                } else {
                    pub.devrel.easypermissions.EasyPermissions.requestPermissions(fragment, fragment.getString(R.string.rationale_read_write_calendar), 1, perms);
                }
            }
        });

    }

}
