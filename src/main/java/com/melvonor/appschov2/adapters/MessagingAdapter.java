/*
 * Shows a list of messages in a RecyclerView, opens any row in a NotificationDialogFragment, and
 * writes read, pending and answered states back to the "messages" string in the "messaging"
 * SharedPreferences file. The constructor runs parseData, which keeps only the last 30 entries of
 * an input longer than 31, places unanswered rows (response " ") first and answered rows after
 * them by date, and fills positionMap. The mark methods use positionMap to turn a display row into
 * an index into the stored JSON array, and they edit both the stored copy and the in-memory row.
 * They then save a snapshot in the last* fields and set pendingState before calling
 * notifyItemChanged. The next bind of that row draws from the snapshot and clears the flag.
 */
package com.melvonor.appschov2.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonor.appschov2.fragments.NotificationDialogFragment;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.BundleHelper;
import com.melvonor.appschov2.mClass.IntegerCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Doubles as an IntegerCallback, so a collaborator can report a position through onResult.
 */
public class MessagingAdapter extends RecyclerView.Adapter implements IntegerCallback{

    private Context context;
    /**
     * Rows in display order as built by parseData: unanswered rows first, then answered rows from
     * newest to oldest. Row indexes here are the adapter positions.
     */
    private JSONArray messages = new JSONArray();
    /**
     * Maps a display position to an index in the array passed to the constructor, before trimming.
     * Only unanswered rows get an entry, so positions 0 to k-1 are covered when k rows are
     * unanswered.
     */
    private HashMap<Integer, Integer> positionMap = new HashMap<Integer, Integer>();
    private String logTag = getClass().getSimpleName();
    private FragmentManager fragmentManager;
    private Fragment targetFragment;
    private SharedPreferences prefs;
    /**
     * Snapshot of the row last changed by a mark method. bindViewHolder shows these values instead
     * of reading the row from messages.
     */
    private String lastDate, lastTitle, lastContent, lastResponse;
    private int lastType;
    /**
     * Set to 1 by each mark method and reset to -1 by the bind that uses the snapshot, so the
     * snapshot is drawn only once.
     */
    private int pendingState = -1;
    /**
     * Adapter position of the row the snapshot belongs to. It is compared with
     * holder.getAdapterPosition() in bindViewHolder.
     */
    private int selectedPosition;

    public MessagingAdapter(Context context, JSONArray data, FragmentManager fragmentManager, Fragment target){
        this.context = context;
        // Runs before fragmentManager and target are stored. parseData uses neither of them, only
        // messages, positionMap and logTag.
        this.parseData(data);
        this.fragmentManager = fragmentManager;
        this.targetFragment = target;
        // The mark methods read "messages" from this same file and write it back.
        this.prefs = this.context.getSharedPreferences("messaging",Context.MODE_PRIVATE);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MessageViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // If length() throws for any reason, the exception is swallowed and the list reports zero
        // rows.
        try{ count = this.messages.length();}catch(Exception e){}
        return count;
    }

    public MessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_messaging, parent, false);
        return new MessageViewHolder(v);
    }

    /**
     * Fills one row and attaches its click handler. Any failure, such as a missing JSON key or a
     * date that cannot be parsed, is printed and leaves the row partly filled.
     */
    public void bindViewHolder(final MessageViewHolder holder, final int position) {
        try{
            final TypedValue typedPrimary = new TypedValue();
            Resources.Theme theme = this.context.getTheme();

            // Reads the theme's primary and dark primary colours as packed ints. The circle, title
            // and status bar are tinted with them.
            theme.resolveAttribute(R.attr.colorPrimary, typedPrimary, true);
            @ColorInt int color = typedPrimary.data;

            final TypedValue typedPrimaryDark = new TypedValue();

            theme.resolveAttribute(R.attr.colorPrimaryDark, typedPrimaryDark, true);
            @ColorInt int colorDark = typedPrimaryDark.data;

            Drawable drawable = holder.getCircleImage().getBackground();
            // MULTIPLY blends the primary colour with the existing circle background rather than
            // replacing it.
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            holder.getCircleImage().setBackground(drawable);
            holder.getTitleText().setTextColor(color);
            holder.getStatusView().setBackgroundColor(colorDark);
        // The row just changed by a mark method is drawn from the last* snapshot. Clearing
        // pendingState at once means a later rebind of the same row reads from messages again.
        if(pendingState==1 && holder.getAdapterPosition() == selectedPosition){
            pendingState = -1;
            holder.getTitleText().setText(lastTitle);
            // A content of a single space marks an empty body, so the content view is hidden.
            // markAsPending stores exactly this value.
            if(!lastContent.equals(" ")) {
                holder.getContentText().setText(lastContent);
                holder.getContentText().setVisibility(View.VISIBLE);
            }else{
                holder.getContentText().setVisibility(View.GONE);
            }
            // Stored dates have the form "dd/MM/yy HH:mm". The part before the space is re-parsed
            // and shown as "d MMM yyyy" in the default locale, and the part after it is shown as
            // the time unchanged. A date without a space makes the time lookup throw, and the
            // outer catch ends the bind.
            String dateStrings[] = lastDate.split(" ");
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
            SimpleDateFormat dfSimple = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            Date date = df.parse(dateStrings[0]);
            holder.getDateText().setText(dfSimple.format(date));
            holder.getTimeText().setText(dateStrings[1]);
            holder.getResponseText().setText(lastResponse);

            // Type 1 shows a list icon and type 2 an edit icon. Any other type, including the 0
            // set by markAsRead, shows a message icon and hides the response text.
            switch(lastType){
                case 1:
                    holder.getCircleImage().setImageDrawable(AppUtils.getDrawableCompat(context.getResources(), R.drawable.ic_format_list_bulleted_black_24dp));
                    break;
                case 2:
                    holder.getCircleImage().setImageDrawable(AppUtils.getDrawableCompat(context.getResources(), R.drawable.ic_mode_edit_black_24dp));
                    break;
                default:
                    holder.getCircleImage().setImageDrawable(AppUtils.getDrawableCompat(context.getResources(), R.drawable.ic_message_black_24dp));
                    holder.getResponseText().setVisibility(View.GONE);
                    break;
            }

            // A changed row is drawn at half opacity, the same as an answered row in the normal
            // branch.
            holder.getTitleText().setAlpha(0.5f);
            holder.getResponseText().setAlpha(0.5f);
            holder.getContentText().setAlpha(0.5f);
            holder.getDateText().setAlpha(0.5f);
            holder.getTimeText().setAlpha(0.5f);
            holder.getStatusView().setAlpha(0.5f);
            holder.getCircleImage().setAlpha(0.5f);
        }

            else {
            // Each field is read again from messages at the holder's current adapter position.
            holder.getTitleText().setText(this.messages.getJSONObject(holder.getAdapterPosition()).getString("title"));
            if(!this.messages.getJSONObject(holder.getAdapterPosition()).getString("content").equals(" ")) {
                holder.getContentText().setText(this.messages.getJSONObject(holder.getAdapterPosition()).getString("content"));
                holder.getContentText().setVisibility(View.VISIBLE);
            }else{
                holder.getContentText().setVisibility(View.GONE);
            }
            // In this branch the response text is always hidden. The default case hides it as
            // well.
            holder.getResponseText().setVisibility(View.GONE);
            switch(this.messages.getJSONObject(holder.getAdapterPosition()).getInt("type")){
                case 1:
                    holder.getCircleImage().setImageDrawable(AppUtils.getDrawableCompat(this.context.getResources(), R.drawable.ic_format_list_bulleted_black_24dp));
                    break;
                case 2:
                    holder.getCircleImage().setImageDrawable(AppUtils.getDrawableCompat(this.context.getResources(), R.drawable.ic_mode_edit_black_24dp));
                    break;
                default:
                    holder.getCircleImage().setImageDrawable(AppUtils.getDrawableCompat(this.context.getResources(), R.drawable.ic_message_black_24dp));
                    holder.getResponseText().setVisibility(View.GONE);
                    break;
            }
            // A response of a single space means unanswered, shown at full opacity. Any other
            // response, including "read", dims every view of the row to half.
            if (this.messages.getJSONObject(holder.getAdapterPosition()).getString("response").equals(" ")) {
                holder.getTitleText().setAlpha(1f);
                holder.getResponseText().setAlpha(1f);
                holder.getContentText().setAlpha(1f);
                holder.getDateText().setAlpha(1f);
                holder.getTimeText().setAlpha(1f);
                holder.getStatusView().setAlpha(1f);
                holder.getCircleImage().setAlpha(1f);
            }else{
                holder.getTitleText().setAlpha(0.5f);
                holder.getResponseText().setAlpha(0.5f);
                holder.getContentText().setAlpha(0.5f);
                holder.getDateText().setAlpha(0.5f);
                holder.getTimeText().setAlpha(0.5f);
                holder.getStatusView().setAlpha(0.5f);
                holder.getCircleImage().setAlpha(0.5f);
            }
            String dateStrings[] = messages.getJSONObject(holder.getAdapterPosition()).getString("date").split(" ");
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
            SimpleDateFormat dfSimple = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            Date date = df.parse(dateStrings[0]);
            holder.getDateText().setText(dfSimple.format(date));
            holder.getTimeText().setText(dateStrings[1]);
        }

            // The position is captured at bind time. A click reads the row at this index even if
            // the list shifted later, until the row is bound again.
            final int messagePosition = holder.getAdapterPosition();
            holder.getRowLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Each branch sets the target fragment so the dialog can hand its result
                        // back to it. Each branch also passes the whole list as JSON together with
                        // the clicked position.
                        DialogFragment dialogFragment = new NotificationDialogFragment();
                        Bundle bundle = new Bundle();
                        // Type 1 and type 2 rows open the dialog for a first answer when the
                        // response is a single space. Otherwise they reopen it with the saved
                        // response.
                        if (messages.getJSONObject(messagePosition).getInt("type") == 1) {
                            if (messages.getJSONObject(messagePosition).getString("response").equals(" ")) {
                                // Opening an unanswered row cancels its notification, whose id is
                                // the message id plus 4, and removes the message id through
                                // AppUtils before the dialog is shown.
                                AppUtils.cancelNotification(context, messages.getJSONObject(messagePosition).getInt("id") + 4);
                                AppUtils.removeMessageId(context,messages.getJSONObject(messagePosition).getInt("id"));
                                bundle = BundleHelper.buildBundle(messages.getJSONObject(messagePosition).getString("title"), messages.getJSONObject(messagePosition).getInt("id"), messages.toString(), 1, messagePosition,true);
                        dialogFragment.setTargetFragment(targetFragment, 0);
                        dialogFragment.setArguments(bundle);
                        dialogFragment.show(fragmentManager, "tag");
                            } else {
                                bundle = BundleHelper.buildBundle(messages.getJSONObject(messagePosition).getString("title"), messages.getJSONObject(messagePosition).getInt("id"), messages.toString(), 1, messagePosition,true);
                                // Reopening passes the saved response under "reopen_multi" for
                                // type 1 and under "reopen_open" for type 2, so the dialog can
                                // show the earlier answer.
                                bundle.putBoolean("reopen", true);
                                bundle.putString("reopen_multi", messages.getJSONObject(messagePosition).getString("response"));
                                dialogFragment.setTargetFragment(targetFragment, 0);
                                dialogFragment.setArguments(bundle);
                                dialogFragment.show(fragmentManager, "tag");
                            }
                        } else if (messages.getJSONObject(messagePosition).getInt("type") == 2) {
                            if (messages.getJSONObject(messagePosition).getString("response").equals(" ")) {
                                AppUtils.cancelNotification(context, messages.getJSONObject(messagePosition).getInt("id") + 4);
                                AppUtils.removeMessageId(context, messages.getJSONObject(messagePosition).getInt("id"));
                                bundle = BundleHelper.buildBundle(messages.getJSONObject(messagePosition).getString("title"), messages.getJSONObject(messagePosition).getInt("id"), messages.toString(), 2,messagePosition, true);
                                dialogFragment.setArguments(bundle);
                            dialogFragment.setTargetFragment(targetFragment, 0);
                                dialogFragment.show(fragmentManager, "tag");
                            } else {
                                bundle = BundleHelper.buildBundle(messages.getJSONObject(messagePosition).getString("title"), messages.getJSONObject(messagePosition).getInt("id"), messages.toString(), 2,messagePosition, true);
                                bundle.putBoolean("reopen", true);
                                bundle.putString("reopen_open", messages.getJSONObject(messagePosition).getString("response"));
                                dialogFragment.setTargetFragment(targetFragment, 0);
                                dialogFragment.setArguments(bundle);
                                dialogFragment.show(fragmentManager, "tag");
                            }
                        } else {
                            // Other types are tested for "read" rather than for a single space. A
                            // read row reopens without a response extra. Any other value cancels
                            // the notification and removes the id, the same as a first open.
                            if (messages.getJSONObject(messagePosition).getString("response").equals("read")) {
                                bundle = BundleHelper.buildBundle(messages.getJSONObject(messagePosition).getString("title"), messages.getJSONObject(messagePosition).getInt("id"), messages.toString(), 0,messagePosition, true);
                                bundle.putBoolean("reopen", true);
                                dialogFragment.setTargetFragment(targetFragment, 0);
                                dialogFragment.setArguments(bundle);
                                dialogFragment.show(fragmentManager, "tag");
                            } else {
                                AppUtils.cancelNotification(context, messages.getJSONObject(messagePosition).getInt("id") + 4);
                                AppUtils.removeMessageId(context,messages.getJSONObject(messagePosition).getInt("id"));
                                bundle = BundleHelper.buildBundle(messages.getJSONObject(messagePosition).getString("title"), messages.getJSONObject(messagePosition).getInt("id"), messages.toString(), 0,messagePosition, true);
                                dialogFragment.setArguments(bundle);
                                dialogFragment.setTargetFragment(targetFragment, 0);
                                dialogFragment.show(fragmentManager, "tag");
                            }
                        }
                    } catch (Exception e) {
                        // A failure while building or showing the dialog is only printed, so
                        // nothing opens.
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
        e.printStackTrace();
    }
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding does not search the
     * layout again.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder{

        private final TextView titleView, contentView, dateView, timeView, responseView;
        private final View statusView;
        private final ImageView circleView;
        private final LinearLayout rowLayout;

        public MessageViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.title_messaging);
            this.rowLayout = (LinearLayout) itemView.findViewById(R.id.messaging_row);
            this.contentView = (TextView) itemView.findViewById(R.id.content_messaging);
            this.dateView = (TextView) itemView.findViewById(R.id.date_messaging);
            this.timeView = (TextView) itemView.findViewById(R.id.time_messaging);
            this.responseView = (TextView) itemView.findViewById(R.id.response_messaging);
            this.statusView = itemView.findViewById(R.id.view_messaging);
            this.circleView = (ImageView) itemView.findViewById(R.id.circle_color);
        }

        public TextView getResponseText(){
            return responseView;
        }

        public TextView getContentText(){
            return contentView;
        }

        public TextView getDateText(){
            return dateView;
        }

        public TextView getTimeText(){
            return timeView;
        }

        public View getStatusView(){
            return statusView;
        }

        public ImageView getCircleImage(){
            return circleView;
        }

        public TextView getTitleText() {
            return titleView;
        }

        public LinearLayout getRowLayout(){
            return rowLayout;
        }
    }

    /**
     * Example with five input rows whose responses are " ", "read", " ", "x", " " at indexes 0 to
     * 4. positionMap becomes {0:4, 1:2, 2:0}. Display order is rows 4, 2, 0 (unanswered, in
     * reverse input order), then rows 3 and 1 sorted by date with the newest first.
     */
    public void parseData(JSONArray messagesParse){

        int offset = 0;

        HashMap<Integer, Integer> assumedMap = new HashMap<>();

        // Only an input longer than 31 is trimmed, and then to its last 30 entries. For 45 rows
        // the offset is 15, so entries 15 to 44 are kept, while 31 rows are kept whole.
        if(messagesParse.length() > 31){
            int total = messagesParse.length() - 1;
            JSONArray tempArray = new JSONArray();

            offset = messagesParse.length() - 30;

            for(int i = offset; i < messagesParse.length(); i++){
                try {
                    tempArray.put(messagesParse.get(i));
                }catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
            messagesParse = tempArray;
        }

        int counter = 0;
        for(int i = 0; i < messagesParse.length(); i++){
            try {
                if (messagesParse.getJSONObject(i).getString("response").equals(" ")) {
                    // Adding offset keeps the recorded index relative to the untrimmed input. A
                    // row whose JSON cannot be read is skipped, but counter only grows on success,
                    // so the keys stay contiguous.
                    assumedMap.put(counter,i+offset);
                    counter++;
                }
            }
            catch (JSONException x){
                x.printStackTrace();
            }
        }

        // Reverses the recorded indexes so that key 0 is the last unanswered row of the input.
        // That row appears first on screen after the reversal below.
        for(int i = 0; i < assumedMap.size(); i++) {
            this.positionMap.put(i,assumedMap.get(assumedMap.size()-i-1));
        }

        // Appends the kept rows in reverse order, so the last input entry becomes row 0.
        for(int c = messagesParse.length(); c > 0; c--){
            try{
               this.messages.put(messagesParse.get(c-1));
            }catch(JSONException ex){
                ex.printStackTrace();
            }
        }

        // Splits the reversed rows into unanswered rows, which keep their reversed order, and
        // answered rows, which are sorted by date next.
        JSONArray unordered = new JSONArray();
        JSONArray autoOrdered = new JSONArray();

        //create ordered and unordered
        for(int c = 0; c < this.messages.length(); c++){
            try {
                if (this.messages.getJSONObject(c).getString("response").equals(" ")) {
                    unordered.put(this.messages.get(c));
                } else {
                    autoOrdered.put(this.messages.get(c));
                }
            }
            catch (JSONException x){
                x.printStackTrace();
            }
        }

        int count = unordered.length()-1;
        for(int c = 0; c < unordered.length(); c++){
            try{
                // Overwrites slots 0 to u-1 of messages in place, where u is the unanswered count.
                // The answered rows then fill the slots that follow, so the length stays the same.
                this.messages.put(c,unordered.get(c));
            }catch(JSONException ex){
                ex.printStackTrace();
            }
            count--;
        }

        // With zero or one answered row there is nothing to sort.
        if(autoOrdered.length() > 1) {

            SimpleDateFormat sortFormat =
                    new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());

            //autoordered has more items than one
            JSONArray temp = new JSONArray();
            List<JSONObject> jsonList = new ArrayList<JSONObject>();
            for (int i = 0; i < autoOrdered.length(); i++) {
                try {
                    jsonList.add(autoOrdered.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Collections.sort is stable, so answered rows with equal dates keep their reversed
            // input order.
            Collections.sort(jsonList, new Comparator() {
                @Override
                public int compare(Object first, Object second) {
                    return compareDates((JSONObject) first, (JSONObject) second);
                }

                // Second is compared against first, so the later date sorts first and answered
                // rows run newest to oldest. A date that is missing or cannot be read is left at
                // 1970, so such rows go last.
                private int compareDates(JSONObject first, JSONObject second) {
                    Date orig = new Date(0), inst = new Date(0);
                    String before = new String();
                    String after = new String();
                    try{
                        //Get dates instances from json arrays in loop request
                        before = (String) first.get("date");
                        after = (String) second.get("date");

                        //Convert to dates
                        orig = sortFormat.parse(before);
                        inst = sortFormat.parse(after);

                    }catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                    assert orig != null;
                    //Return comparisson (is reverse to show proper results)
                    return inst.compareTo(orig);
                }
            });

            // Copies the sorted rows back into a JSONArray, logging each one at debug level.
            for (int y = 0; y < autoOrdered.length(); y++) {
                temp.put(jsonList.get(y));
                Log.d(this.logTag,"parseData: "+jsonList.get(y));
            }

            autoOrdered = temp;
        }

        count = autoOrdered.length()-1;
        for(int c = 0; c < autoOrdered.length(); c++){
            try{
                // Writes the answered rows after the unanswered ones, starting at index u.
                this.messages.put(unordered.length()+c,autoOrdered.get(c));
            }catch(JSONException ex){
                ex.printStackTrace();
            }
            count--;
        }
    }

    /**
     * Sets the row's response to "read" and its type to 0, both in storage and in memory, then
     * redraws the row from the snapshot. If the stored string is missing, empty or not a JSON
     * array, or the position has no entry in positionMap, the exception is printed and nothing is
     * saved.
     */
    public void markAsRead(int position, String title, String content){
        String messagesString = this.prefs.getString("messages","");
        try{
            JSONArray messages = new JSONArray(messagesString);
            // Unboxing the map value fails for a position that has no entry, such as a row that
            // was answered when the list was built, and the catch handles it.
            int storedIndex = this.positionMap.get(position);
            messages.getJSONObject(storedIndex).put("response","read");
            messages.getJSONObject(storedIndex).put("type",0);
            // The date is taken from the in-memory row, because the caller passes only the title
            // and the content.
            lastDate = this.messages.getJSONObject(position).getString("date");
            lastTitle = title;
            lastContent = content;
            lastType = 0;
            lastResponse = "read";
            this.messages.getJSONObject(position).put("response","read");
            this.messages.getJSONObject(position).put("type",0);
            // apply() writes the new list asynchronously. The in-memory row has already been
            // updated, so the redraw does not wait for the write.
            SharedPreferences.Editor editor =
                    context.getSharedPreferences("messaging", Context.MODE_PRIVATE).edit();
            editor.putString("messages", messages.toString());
            editor.apply();
            // The order matters: the snapshot and the flag must be set before refreshPosition, or
            // the bind would read the row from messages instead.
            pendingState = 1;
            selectedPosition = position;
            refreshPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the row into type 1 with an empty body (a single space) and the given response. The
     * date, id and base_content are copied from the in-memory row into the stored object.
     */
    public void markAsPending(int position, String title, String response){
        String messagesString = this.prefs.getString("messages","");
        try{
            // Parses the stored list with Gson rather than org.json. An empty or non-array string
            // fails in getAsJsonArray, and the catch handles it.
            com.google.gson.JsonArray messages = new com.google.gson.JsonParser().parse(messagesString).getAsJsonArray();
            int storedIndex = this.positionMap.get(position);
            messages.get(storedIndex).getAsJsonObject().addProperty("title",title);
            messages.get(storedIndex).getAsJsonObject().addProperty("content"," ");
            messages.get(storedIndex).getAsJsonObject().addProperty("date",this.messages.getJSONObject(position).getString("date"));
            messages.get(storedIndex).getAsJsonObject().addProperty("id",this.messages.getJSONObject(position).getInt("id"));
            messages.get(storedIndex).getAsJsonObject().addProperty("type",1);
            messages.get(storedIndex).getAsJsonObject().addProperty("base_content",this.messages.getJSONObject(position).getString("base_content"));
            messages.get(storedIndex).getAsJsonObject().addProperty("response",response);
            this.lastDate = this.messages.getJSONObject(position).getString("date");
            this.lastTitle = title;
            this.lastContent = " ";
            this.lastType = 1;
            this.lastResponse = response;
            this.messages.getJSONObject(position).put("title",title);
            this.messages.getJSONObject(position).put("content"," ");
            // Putting date, id and base_content back with their own values leaves them unchanged.
            // Only title, content, type and response actually change here.
            this.messages.getJSONObject(position).put("date",this.messages.getJSONObject(position).getString("date"));
            this.messages.getJSONObject(position).put("id",this.messages.getJSONObject(position).getInt("id"));
            this.messages.getJSONObject(position).put("type",1);
            this.messages.getJSONObject(position).put("base_content",this.messages.getJSONObject(position).getString("base_content"));
            this.messages.getJSONObject(position).put("response",response);
            SharedPreferences.Editor editor =
                    context.getSharedPreferences("messaging", Context.MODE_PRIVATE).edit();
            editor.putString("messages", messages.toString());
            editor.apply();
            pendingState = 1;
            selectedPosition = position;
            refreshPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the row into type 2 with the given response. It keeps the existing content, date and
     * id and clears base_content to an empty string, in storage and in memory.
     */
    public void answerMessage(int position, String title, String response){
        String messagesString = this.prefs.getString("messages","");
        try{
            com.google.gson.JsonArray messages = new com.google.gson.JsonParser().parse(messagesString).getAsJsonArray();
            // The row must be one that was unanswered when the list was built, since only those
            // rows have a stored index.
            int storedIndex = this.positionMap.get(position);
            messages.get(storedIndex).getAsJsonObject().addProperty("title",title);
            messages.get(storedIndex).getAsJsonObject().addProperty("content",this.messages.getJSONObject(position).getString("content"));
            messages.get(storedIndex).getAsJsonObject().addProperty("date",this.messages.getJSONObject(position).getString("date"));
            messages.get(storedIndex).getAsJsonObject().addProperty("id",this.messages.getJSONObject(position).getInt("id"));
            messages.get(storedIndex).getAsJsonObject().addProperty("type",2);
            messages.get(storedIndex).getAsJsonObject().addProperty("base_content","");
            messages.get(storedIndex).getAsJsonObject().addProperty("response",response);
            this.lastDate = this.messages.getJSONObject(position).getString("date");
            this.lastTitle = title;
            this.lastType = 2;
            this.lastContent = this.messages.getJSONObject(position).getString("content");
            this.lastResponse = response;
            this.messages.getJSONObject(position).put("title",title);
            this.messages.getJSONObject(position).put("content",this.messages.getJSONObject(position).getString("content"));
            this.messages.getJSONObject(position).put("date",this.messages.getJSONObject(position).getString("date"));
            this.messages.getJSONObject(position).put("id",this.messages.getJSONObject(position).getInt("id"));
            this.messages.getJSONObject(position).put("type",2);
            this.messages.getJSONObject(position).put("base_content","");
            this.messages.getJSONObject(position).put("response",response);
            SharedPreferences.Editor editor =
                    context.getSharedPreferences("messaging", Context.MODE_PRIVATE).edit();
            editor.putString("messages", messages.toString());
            editor.apply();
            pendingState = 1;
            selectedPosition = position;
            refreshPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the RecyclerView to rebind a single row. That rebind is where the pending snapshot is
     * consumed.
     */
    private void refreshPosition(int position){
        this.notifyItemChanged(position);
    }

    @Override
    public void onResult(Object item) {
        onPositionChanged((Integer)item);
    }

    public void onPositionChanged(Integer position){

    }


}
