/*
 * Shows one received message in a dialog and records what the user does with it. onCreateDialog
 * reads the message from its arguments, marks it read on a fresh open, and builds one of three
 * forms by type: a plain notice, a list of radio choices, or a free-text question. An answer is
 * either posted at once through PostCodeTask, with this fragment as its callback so that onResult
 * passes the result to handleResponse, or queued as comma-joined id and JSON lists in the "read"
 * and "response" preferences when there is no network or the post fails. The outcome goes to the
 * target fragment's ResponseListener or, when the dialog was opened outside the adapter, into the
 * "messages" JSON array in the "messaging" preferences.
 */
package com.melvonor.appschov2.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.IntegerCallback;
import com.melvonor.appschov2.mClass.NetworkUtil;
import com.melvonor.appschov2.mClass.PostCodeTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields carry state between building the dialog, its button handlers and a later post result:
 * currentId and the two answer JSON strings are written before a post starts and read by
 * handleResponse when it ends, so a second post started before the first returns overwrites them.
 */
public class NotificationDialogFragment extends DialogFragment implements IntegerCallback {
    /**
     * Parent passed to every inflate call in onCreateDialog; each call uses attachToRoot false, so
     * the inflated views take only their layout params from it and are never added to it.
     */
    private ViewGroup container;
    /**
     * The "messaging" preferences, opened in onCreateDialog; their "messages" key holds the stored
     * message list as a JSON array string.
     */
    private SharedPreferences messagingPrefs;
    /**
     * Target fragment cast to ResponseListener in onAttach; it is called only when the dialog was
     * opened with inAdapter true.
     */
    private ResponseListener listener;
    /** Kept from onAttach: a post may finish after the dialog closed and the fragment detached. */
    private Context appContext;

    /**
     * Choice answer JSON, {"ResponseID":"<index>"}, set by the type 1 Ok handler; handleResponse
     * queues it for result code 2.
     */
    private String responseJson;
    /**
     * Open answer JSON, {"ResponseText":"<text>"}, set by the type 2 Ok handler; handleResponse
     * queues it for result code 3.
     */
    private String responseTextJson;
    /**
     * Message id of the pending post, set by the read step when the dialog is built and by
     * sendResponse; handleResponse queues it when the post fails.
     */
    private int currentId;

    /**
     * Only records the parent group for the inflations in onCreateDialog; the dialog content comes
     * from the builder, and the returned view is whatever the superclass builds.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        container = viewGroup;
        return super.onCreateView(layoutInflater,viewGroup,bundle);
    }
    /**
     * Posts an answer for message id with its message type and answer JSON. currentId is set first
     * so that handleResponse, reached through onResult when the task finishes, knows which id to
     * queue if the result is not 0. The fragment must be attached, since the task gets
     * getContext().
     */
    public void sendResponse(int id, String response, int type){
        currentId = id;
        PostCodeTask postCodeTask = new PostCodeTask( getContext(),this);
        // the executor is passed as the first task parameter
        postCodeTask.execute(AsyncTask.THREAD_POOL_EXECUTOR, id,"response",type,response);
    }

    /**
     * Keeps the application context for results that arrive after detach, then takes the target
     * fragment as listener. A target that does not implement ResponseListener makes the cast
     * throw; the exception is caught and listener is left as it was, while no target at all gives
     * a null listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
        try{
            listener = (ResponseListener) getTargetFragment();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handles a post result: 0 leaves everything as it is; any other value queues currentId for a
     * later send. The id is added to "msg_id_not_send" in the "read" preferences, and for 2 or 3
     * also to the "response" preferences together with the saved answer JSON. The lists are
     * comma-joined ints, so with "12,15" stored and currentId 20 the value becomes "12,15,20",
     * while an empty value becomes "20".
     */
    public void handleResponse(Integer resultCode) {
        if(resultCode != 0){
            SharedPreferences.Editor read = appContext.getSharedPreferences("read", Context.MODE_PRIVATE).edit();
            SharedPreferences mPrefs = appContext.getSharedPreferences("read", Context.MODE_PRIVATE);
            String msg_id = mPrefs.getString("msg_id", "");
            String msg_id_send = mPrefs.getString("msg_id_not_send", "");
            boolean add = true;
            // Skips the id if it is already in "msg_id_not_send". Each entry must parse as an int,
            // or parseInt throws. A list of one character is not scanned.
            String[] bits = msg_id_send.split(",");
            if (msg_id_send.length() > 1) {
                for (String bit : bits) {
                    if (Integer.parseInt(bit) == currentId) {
                        add = false;
                    }
                }
            }
            // An empty list takes the bare id, so the stored value never starts with a comma.
            if (add) {
                String currentMsgId;
                if(msg_id_send.equals("")){
                    currentMsgId = String.valueOf(currentId);
                    msg_id_send = currentMsgId;
                }else{
                    msg_id_send = msg_id_send+","+String.valueOf(currentId);
                }
                read.putString("msg_id_not_send",msg_id_send);
                read.apply();
            }
            // Result 2 belongs to a choice answer: the id joins the "response" queue
            // "msg_id_not_send" and responseJson joins "msg_text_not_send" in the same apply, so
            // each queued id has its answer text appended alongside it.
            if(resultCode == 2){
                SharedPreferences.Editor response = appContext.getSharedPreferences("response", Context.MODE_PRIVATE).edit();
                SharedPreferences mPrefsResponse = appContext.getSharedPreferences("response", Context.MODE_PRIVATE);
                String responseMsgId = mPrefsResponse.getString("msg_id", "");
                String responseMsgIdSend = mPrefsResponse.getString("msg_id_not_send", "");
                String responseMsgTextSend = mPrefsResponse.getString("msg_text_not_send", "");
                boolean res_add = true;
                // This duplicate check runs against the pending queue rather than the answered
                // list, so an id already waiting is not queued a second time; every entry must
                // parse as an int.
                String[] responseBits = responseMsgIdSend.split(",");
                if (responseMsgIdSend.length() > 1) {
                    for (String bit : responseBits) {
                        if (Integer.parseInt(bit) == currentId) {
                            res_add = false;
                        }
                    }
                }
                Log.i("Dialog",res_add+"");
                if (res_add) {
                    // Lists the id as answered (the Ok handler has done so before sending); the
                    // scan above keeps a later result for the same id from being queued twice.
                    response.putString("msg_id", responseMsgId.equals("") ? String.valueOf(currentId) : responseMsgId + "," + String.valueOf(currentId));
                    response.apply();
                    String currentMsgsId;
                    String currentMsgs;
                    // With an empty queue both lists start with the bare values; otherwise a comma
                    // joins the new id and the new JSON to the end of each.
                    if(responseMsgIdSend.equals("")){
                        currentMsgs = responseJson;
                        currentMsgsId = String.valueOf(currentId);
                        responseMsgIdSend = currentMsgsId;
                        responseMsgTextSend = currentMsgs;
                    }else{
                        responseMsgIdSend = responseMsgIdSend+","+String.valueOf(currentId);
                        responseMsgTextSend = responseMsgTextSend+","+responseJson;
                    }
                    response.putString("msg_id_not_send",responseMsgIdSend);
                    response.putString("msg_text_not_send",responseMsgTextSend);
                    response.apply();
                }

            }
            // Result 3 mirrors result 2 for an open-question answer, taking responseTextJson
            // instead of responseJson as the queued text.
            if(resultCode == 3){
                SharedPreferences.Editor response = appContext.getSharedPreferences("response", Context.MODE_PRIVATE).edit();
                SharedPreferences mPrefsResponse = appContext.getSharedPreferences("response", Context.MODE_PRIVATE);
                String responseMsgId = mPrefsResponse.getString("msg_id", "");
                String responseMsgIdSend = mPrefsResponse.getString("msg_id_not_send", "");
                String responseMsgTextSend = mPrefsResponse.getString("msg_text_not_send", "");
                boolean res_add = true;
                String[] responseBits = responseMsgIdSend.split(",");
                if (responseMsgIdSend.length() > 1) {
                    for (String bit : responseBits) {
                        if (Integer.parseInt(bit) == currentId) {
                            res_add = false;
                        }
                    }
                }
                Log.i("Dialog",res_add+"");
                if (res_add) {
                    response.putString("msg_id", responseMsgId.equals("") ? String.valueOf(currentId) : responseMsgId + "," + String.valueOf(currentId));
                    response.apply();
                    String currentMsgsId;
                    String currentMsgs;
                    if(responseMsgIdSend.equals("")){
                        currentMsgs = responseTextJson;
                        currentMsgsId = String.valueOf(currentId);
                        responseMsgIdSend = currentMsgsId;
                        responseMsgTextSend = currentMsgs;
                    }else{
                        responseMsgIdSend = responseMsgIdSend+","+String.valueOf(currentId);
                        responseMsgTextSend = responseMsgTextSend+","+responseTextJson;
                    }
                    response.putString("msg_id_not_send",responseMsgIdSend);
                    response.putString("msg_text_not_send",responseMsgTextSend);
                    response.apply();
                }
            }
        }
    }

    /**
     * Entry point for the task result through IntegerCallback; the value must be an Integer, as
     * the cast throws on any other type and a null fails when handleResponse compares it with 0.
     */
    @Override
    public void onResult(Object response) {
        handleResponse((Integer) response);
    }

    /**
     * Builds the dialog from its arguments: "json" is a JSON array of message objects, "position"
     * picks the one shown, "id_gcm" is its message id and "type" picks the form (0 notice, 1
     * choice, 2 open question). "reopen" shows an earlier answer read-only, taken from
     * "reopen_multi" for a choice or "reopen_open" for text. "inAdapter" (default true) sends
     * outcomes to the listener instead of the stored message list.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        final Bundle bundle = getArguments();
        messagingPrefs = getContext().getSharedPreferences("messaging", Context.MODE_PRIVATE);
        final String title = bundle.getString("title");
        final String json = bundle.getString("json");
        final int position = bundle.getInt("position");
        final int id = bundle.getInt("id_gcm");
        final Boolean reopen = bundle.getBoolean("reopen",false);
        final String reopenChoiceOfChoices = bundle.getString("reopen_multi","");
        final String reopenOpen = bundle.getString("reopen_open","");
        final boolean inAdapter = bundle.getBoolean("inAdapter",true);
        final int type = bundle.getInt("type");
        // One-element arrays let the button listeners below read views that are only found later
        // inside the try blocks, since a captured local must stay final.
        final RadioGroup[] radioGroup = {null};
        final EditText[] editText = {null};
        // Choice labels, indexed by radio button id; a message with more than 50 choices throws
        // while filling it, and the surrounding catch then drops the whole row.
        final String[] labelName = new String[50];
        Log.i("dialog",type+"");
        // A malformed "json" leaves jsonResponse null; each form then fails on its first
        // getJSONObject, the catch swallows it, and the dialog shows without the message row but
        // with its buttons.
        JSONArray parsedJson;
        try {
            parsedJson = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            parsedJson = null;
        }
        final JSONArray jsonResponse = parsedJson;

        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater mInflater = getActivity().getLayoutInflater();
        // Inflated once; the row for the chosen type is added into its recyclerViewDialog group.
        final View mView = mInflater.inflate(R.layout.dialog_box_fcm, container,false);
        mBuilder.setView(mView);

        final ViewGroup viewGroup = (ViewGroup) mView.findViewById(R.id.recyclerViewDialog);
        // The theme's primary color tints the circle drawn behind each row's icon; MULTIPLY scales
        // the drawable's own colors by it.
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int colorPrimary = typedValue.data;
        Drawable circleDrawable = ContextCompat.getDrawable(getContext(), R.drawable.circle_messaging);
        circleDrawable.setColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY);

        mBuilder.setCancelable(false);

        // A fresh open marks the message read once. The id is listed in "msg_id" first. When
        // online, a "read" post starts with currentId set for the result (failure mode 0: a failed
        // read reports 1, which queues no answer); when offline, the id joins "msg_id_not_send".
        if(!reopen){
            SharedPreferences.Editor read = getContext().getSharedPreferences("read", Context.MODE_PRIVATE).edit();
            SharedPreferences mPrefs = getContext().getSharedPreferences("read", Context.MODE_PRIVATE);
            String msg_id = mPrefs.getString("msg_id","");
            String msg_id_send = mPrefs.getString("msg_id_not_send","");
            boolean add = true;
            // Same scan as elsewhere: each listed id must parse as an int. With "3,8" stored, id 8
            // is found and nothing happens, while id 11 turns the value into "3,8,11" and goes on
            // to the post or the queue.
            String[] bits = msg_id.split(",");
            if(msg_id.length() > 1){
                for(String bit : bits){
                    if(Integer.parseInt(bit) == id){
                        add = false;
                    }
                }
            }
            Log.i("Dialog",add+"");
            if(add){
                read.putString("msg_id", msg_id.equals("") ? String.valueOf(id) : msg_id + "," + String.valueOf(id));
                read.apply();
                currentId = id;
                // Offline, the read is only queued; this queue has no duplicate check of its own
                // and relies on the "msg_id" check above.
                if(NetworkUtil.isNetworkAvailable(getContext())){
                    PostCodeTask postCodeTask = new PostCodeTask( getContext(),this);
                    postCodeTask.execute(AsyncTask.THREAD_POOL_EXECUTOR,currentId,"read",0);
                }else{
                    String currentMsgId;
                    if(msg_id_send.equals("")){
                        currentMsgId = String.valueOf(id);
                        msg_id_send = currentMsgId;
                    }else{
                        msg_id_send = msg_id_send+","+String.valueOf(id);
                    }
                    read.putString("msg_id_not_send",msg_id_send);
                    read.apply();
                }
            }
        }


        // Each case adds one row from row_dialog_fcm, showing only the widget its type needs, and
        // sets its buttons; types 1 and 2 return straight away, while type 0 and unknown types
        // reach the final create.
        switch (type){
            case 0 :
                /*ACKNOWLEDGEMENT*/
                try{
                    View rowView = mInflater.inflate(R.layout.row_dialog_fcm, container,false);
                    final TextView title_textview = (TextView) rowView.findViewById(R.id.title_dialog);
                    final TextView content_textview = (TextView) rowView.findViewById(R.id.title_content);
                    View separator = rowView.findViewById(R.id.separator_fcm);
                    ImageView icon = (ImageView) rowView.findViewById(R.id.icon_display);
                    ImageView circle = (ImageView) rowView.findViewById(R.id.circle_color);
                    assert jsonResponse != null;
                    // The notice text is the selected message's "content".
                    content_textview.setText(jsonResponse.getJSONObject(position).getString("content"));
                    title_textview.setText(title);
                    // The separator is hidden because a notice has no answer widget below its
                    // text.
                    separator.setVisibility(View.GONE);
                    circle.setBackground(circleDrawable);
                    icon.setImageDrawable(AppUtils.getDrawableCompat(getContext().getResources(),R.drawable.ic_message_black_24dp));
                    viewGroup.addView(rowView);
                    // Acknowledging happens when the dialog opens, not on Ok: a fresh open reports
                    // it, a reopen only shows it.
                    if(!reopen){
                        if(inAdapter){
                            // For a notice, the listener gets the content text as the response.
                            listener.onAcknowledged(position,title,jsonResponse.getJSONObject(position).getString("content"));
                        }else{

                            // Outside the adapter the stored list is changed directly. The
                            // message's own "position" is the default index, replaced by the index
                            // of the last stored entry whose "id" matches the message's id.
                            String m = messagingPrefs.getString("messages", "");
                            int currentPosition = jsonResponse.getJSONObject(position).getInt("position");
                            // A length over 2 means more than an empty "[]". Setting "response" to
                            // "read" on an index that does not exist throws; the inner catch
                            // leaves the list as loaded.
                            if(m.length() > 2){
                                JSONArray msgd = new JSONArray(m);
                                for(int i = 0; i < msgd.length(); i++){
                                    if(msgd.getJSONObject(i).getInt("id") == jsonResponse.getJSONObject(position).getInt("id")){
                                        currentPosition = i;
                                    }
                                }
                                try{
                                    msgd.getJSONObject(currentPosition).put("response","read");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                m = msgd.toString();
                            }else{
                                // With no stored list the new array is empty, so the loop does
                                // nothing, the put throws and is caught, and "[]" is written back;
                                // an absent "messages" thus becomes "[]".
                                JSONArray msgd = new JSONArray();
                                for(int i = 0; i < msgd.length(); i++){
                                    if(msgd.getJSONObject(i).getInt("id") == jsonResponse.getJSONObject(position).getInt("id")){
                                        currentPosition = i;
                                    }
                                }
                                try{
                                    msgd.getJSONObject(currentPosition).put("response","read");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                m = msgd.toString();
                            }
                            SharedPreferences.Editor editor = getContext().getSharedPreferences("messaging", Context.MODE_PRIVATE).edit();

                            editor.putString("messages", m);
                            editor.apply();
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
                // A null listener still closes the dialog; nothing else happens on Ok for a
                // notice.
                mBuilder.setNeutralButton("Ok", null);
                break;
            case 1 :
                /*CHOICE OF CHOICES*/
                try{
                    View rowView = mInflater.inflate(R.layout.row_dialog_fcm, container,false);
                    final TextView title_textview = (TextView) rowView.findViewById(R.id.title_dialog);
                    final TextView content_textview = (TextView) rowView.findViewById(R.id.title_content);
                    View separator = rowView.findViewById(R.id.separator_fcm);
                    ImageView icon = (ImageView) rowView.findViewById(R.id.icon_display);
                    ImageView circle = (ImageView) rowView.findViewById(R.id.circle_color);
                    radioGroup[0] = (RadioGroup) rowView.findViewById(R.id.radiogroup);
                    radioGroup[0].setVisibility(View.VISIBLE);
                    assert jsonResponse != null;
                    String base_json;
                    // Matches how the save path below stores an answered choice, with the choices
                    // moved to "base_content" and "content" set to " ": the first open outside the
                    // adapter reads "content", and every other open reads "base_content".
                    if(!inAdapter && !reopen){
                        base_json = jsonResponse.getJSONObject(position).getString("content");
                    }else{
                        base_json = jsonResponse.getJSONObject(position).getString("base_content");
                    }

                    Log.i("dialog",base_json);
                    // The choices are a JSON array of objects with a "Text" label, parsed with
                    // Gson; [{"Text":"Yes"},{"Text":"No"}] gives the labels "Yes" and "No" at 0
                    // and 1.
                    JsonParser jsonParser = new JsonParser();
                    JsonArray choices = jsonParser.parse(base_json).getAsJsonArray();
                    Log.i("dialog",choices.toString());

                    for(int i = 0; i < choices.size(); i++) {
                        JsonObject choice = choices.get(i).getAsJsonObject();
                        labelName[i] = choice.get("Text").getAsString();
                    }
                    for(int i = 0; i < choices.size(); i++) {
                        RadioButton radioButton = new RadioButton(getActivity());
                        radioButton.setText(labelName[i]);
                        // The button id is the choice index, so getCheckedRadioButtonId later maps
                        // straight into labelName and becomes the sent ResponseID; picking "No"
                        // above gives 1.
                        radioButton.setId(i);
                        // On reopen the buttons cannot be clicked and the one whose label equals
                        // "reopen_multi" is shown checked; no match leaves none checked.
                        if(reopen){
                            radioButton.setClickable(false);
                            if(labelName[i].equals(reopenChoiceOfChoices)){
                                radioButton.setChecked(true);
                                radioGroup[0].setClickable(false);
                            }
                        }
                        radioGroup[0].addView(radioButton, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    content_textview.setVisibility(View.GONE);
                    title_textview.setText(title);
                    separator.setVisibility(View.VISIBLE);
                    circle.setBackground(circleDrawable);
                    icon.setImageDrawable(AppUtils.getDrawableCompat(getContext().getResources(),R.drawable.ic_format_list_bulleted_black_24dp));
                    viewGroup.addView(rowView);

                }catch (Exception e){
                    e.printStackTrace();
                }

                // Cancel closes the dialog without recording an answer.
                mBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    }
                });

                // On Ok, a fresh open with a selection builds the answer, records or sends it and
                // reports it; a reopen does nothing. Builder buttons dismiss the dialog after the
                // handler runs, so the missing-field toast also closes it.
                mBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(!reopen) {
                                        assert radioGroup[0] != null;
                                        Log.i("DIalogsFragment", " id : " + radioGroup[0].getCheckedRadioButtonId());
                                        if (radioGroup[0].getCheckedRadioButtonId() != -1) {
                                            JSONObject textObject = new JSONObject();
                                            try {
                                                textObject.put("ResponseID", "" + radioGroup[0].getCheckedRadioButtonId());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Saved for handleResponse, which queues it if the
                                            // post ends with result 2.
                                            responseJson = textObject.toString();
                                            SharedPreferences.Editor response = getContext().getSharedPreferences("response", Context.MODE_PRIVATE).edit();
                                            SharedPreferences mPrefsResponse = getContext().getSharedPreferences("response", Context.MODE_PRIVATE);
                                            String responseMsgId = mPrefsResponse.getString("msg_id", "");
                                            String responseMsgIdSend = mPrefsResponse.getString("msg_id_not_send", "");
                                            String responseMsgTextSend = mPrefsResponse.getString("msg_text_not_send", "");
                                            boolean res_add = true;
                                            // Unlike handleResponse, this check runs against the
                                            // answered list "msg_id", so a message already
                                            // answered is neither queued nor sent again, although
                                            // the listener or stored list below is still updated.
                                            String[] responseBits = responseMsgId.split(",");
                                            if (responseMsgId.length() > 1) {
                                                for (String bit : responseBits) {
                                                    if (Integer.parseInt(bit) == id) {
                                                        res_add = false;
                                                    }
                                                }
                                            }
                                            Log.i("Dialog", res_add + "");
                                            if (res_add) {
                                                // The id is marked answered in "msg_id" whatever the
                                                // network state or the post result.
                                                response.putString("msg_id", responseMsgId.equals("") ? String.valueOf(id) : responseMsgId + "," + String.valueOf(id));
                                                response.apply();
                                                String currentMsgsId;
                                                String currentMsgs;
                                                // Offline, the id and the answer JSON join the queue
                                                // in one apply; online, sendResponse posts them and
                                                // handleResponse queues them only when the result is
                                                // not 0.
                                                if (!NetworkUtil.isNetworkAvailable(getContext())) {
                                                    if (responseMsgIdSend.equals("")) {
                                                        currentMsgs = textObject.toString();
                                                        currentMsgsId = String.valueOf(id);
                                                        responseMsgIdSend = currentMsgsId;
                                                        responseMsgTextSend = currentMsgs;
                                                    } else {
                                                        responseMsgIdSend = responseMsgIdSend + "," + String.valueOf(id);
                                                        responseMsgTextSend = responseMsgTextSend + "," + textObject.toString();
                                                    }
                                                    response.putString("msg_id_not_send", responseMsgIdSend);
                                                    response.putString("msg_text_not_send", responseMsgTextSend);
                                                    response.apply();
                                                } else {
                                                    sendResponse(id, textObject.toString(), type);
                                                }
                                            }
                                            if(inAdapter){
                                                // The checked id is valid here, as an empty
                                                // selection took the toast branch instead.
                                                Log.i("Dialogs",labelName[radioGroup[0].getCheckedRadioButtonId()]);
                                                listener.onChoiceAnswered(position, title, labelName[radioGroup[0].getCheckedRadioButtonId()]);
                                            }else{

                                                // Outside the adapter the matching stored entry is
                                                // rewritten as an answered choice: "content" becomes
                                                // " ", the original choices move to "base_content",
                                                // "type" is 1 and "response" holds the chosen label.
                                                // The index is found as in the notice case, from the
                                                // message's "position" or the last entry with the
                                                // same id.
                                                String m = messagingPrefs.getString("messages", "");
                                                try {
                                                    assert jsonResponse != null;
                                                    int currentPosition = jsonResponse.getJSONObject(position).getInt("position");
                                                    if(m.length() > 2){
                                                        JSONArray msgd = new JSONArray(m);
                                                        for(int i = 0; i < msgd.length(); i++){
                                                            if(msgd.getJSONObject(i).getInt("id") == jsonResponse.getJSONObject(position).getInt("id")){
                                                                currentPosition = i;
                                                            }
                                                        }
                                                        try{
                                                            msgd.getJSONObject(currentPosition).put("title",title);
                                                            msgd.getJSONObject(currentPosition).put("content"," ");
                                                            msgd.getJSONObject(currentPosition).put("date",jsonResponse.getJSONObject(position).getString("date"));
                                                            msgd.getJSONObject(currentPosition).put("id",jsonResponse.getJSONObject(position).getInt("id"));
                                                            msgd.getJSONObject(currentPosition).put("response",labelName[radioGroup[0].getCheckedRadioButtonId()]);
                                                            msgd.getJSONObject(currentPosition).put("type",1);
                                                            msgd.getJSONObject(currentPosition).put("base_content",jsonResponse.getJSONObject(position).getString("content"));
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        m = msgd.toString();
                                                    }else{
                                                        // As in the notice case, an empty store ends with
                                                        // "[]" written back, since the put on an index of an
                                                        // empty array throws and is caught.
                                                        JSONArray msgd = new JSONArray();
                                                        for(int i = 0; i < msgd.length(); i++){
                                                            if(msgd.getJSONObject(i).getInt("id") == jsonResponse.getJSONObject(position).getInt("id")){
                                                                currentPosition = i;
                                                            }
                                                        }
                                                        try{
                                                            msgd.getJSONObject(currentPosition).put("title",title);
                                                            msgd.getJSONObject(currentPosition).put("content"," ");
                                                            msgd.getJSONObject(currentPosition).put("base_content",jsonResponse.getJSONObject(position).getString("content"));
                                                            msgd.getJSONObject(currentPosition).put("date",jsonResponse.getJSONObject(position).getString("date"));
                                                            msgd.getJSONObject(currentPosition).put("id",jsonResponse.getJSONObject(position).getInt("id"));
                                                            msgd.getJSONObject(currentPosition).put("type",1);
                                                            msgd.getJSONObject(currentPosition).put("response",labelName[radioGroup[0].getCheckedRadioButtonId()]);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        m = msgd.toString();
                                                    }

                                                    SharedPreferences.Editor editor = getContext().getSharedPreferences("messaging", Context.MODE_PRIVATE).edit();

                                                    editor.putString("messages", m);
                                                    editor.apply();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }


                                        } else {
                                            Toast.makeText(getContext(), getResources().getString(R.string.missing_field), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }
                            }

                );

                // Returning here skips the final create, with the same result.
                return mBuilder.create();

            case 2 :
                /*OPEN QUESTION*/

                try{
                    View rowView = mInflater.inflate(R.layout.row_dialog_fcm, container,false);
                    final TextView title_textview = (TextView) rowView.findViewById(R.id.title_dialog);
                    final TextView content_textview = (TextView) rowView.findViewById(R.id.title_content);
                    final View separator = rowView.findViewById(R.id.separator_fcm);
                    ImageView icon = (ImageView) rowView.findViewById(R.id.icon_display);
                    ImageView circle = (ImageView) rowView.findViewById(R.id.circle_color);
                    // The text field takes the place of the choice group for this type; the
                    // question itself goes in the content view.
                    editText[0] = (EditText) rowView.findViewById(R.id.openquestion);
                    editText[0].setVisibility(View.VISIBLE);
                    assert jsonResponse != null;
                    content_textview.setText(jsonResponse.getJSONObject(position).getString("content"));

                    String m = messagingPrefs.getString("messages", "");
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("messaging", Context.MODE_PRIVATE).edit();
                    editor.putString("messages", m);
                    editor.apply();
                    // Reopen shows the earlier answer from "reopen_open"; removing the key
                    // listener stops keyboard editing while keeping the text visible.
                    if(reopen) {
                        editText[0].setText(reopenOpen);
                        editText[0].setKeyListener(null);
                    }
                    title_textview.setText(title);
                    separator.setVisibility(View.VISIBLE);
                    circle.setBackground(circleDrawable);
                    icon.setImageDrawable(AppUtils.getDrawableCompat(getContext().getResources(),R.drawable.ic_mode_edit_black_24dp));
                    viewGroup.addView(rowView);

                }catch (Exception e){
                    e.printStackTrace();
                }
                assert editText[0] != null;

                mBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                // Same flow as the choice Ok handler, with the trimmed text as the answer; blank
                // or whitespace-only input only shows the toast, and a reopen does nothing.
                mBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(!reopen){
                                        String responseFromEditText = editText[0].getText().toString().trim();
                                        if(!responseFromEditText.isEmpty()){
                                            JSONObject textObject = new JSONObject();
                                            try {
                                                textObject.put("ResponseText",responseFromEditText);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // Saved for handleResponse, which queues it if the
                                            // post ends with result 3.
                                            responseTextJson = textObject.toString();
                                            SharedPreferences.Editor response = getContext().getSharedPreferences("response", Context.MODE_PRIVATE).edit();
                                            SharedPreferences mPrefsResponse = getContext().getSharedPreferences("response", Context.MODE_PRIVATE);
                                            String responseMsgId = mPrefsResponse.getString("msg_id", "");
                                            String responseMsgIdSend = mPrefsResponse.getString("msg_id_not_send", "");
                                            String responseMsgTextSend = mPrefsResponse.getString("msg_text_not_send", "");
                                            boolean res_add = true;
                                            // Checked against the answered list as in the choice
                                            // handler; with "4,9" answered, id 9 is neither queued
                                            // nor sent again.
                                            String[] responseBits = responseMsgId.split(",");
                                            if(responseMsgId.length() > 1){
                                                for(String bit : responseBits){
                                                    if(Integer.parseInt(bit) == id){
                                                        res_add = false;
                                                    }
                                                }
                                            }
                                            Log.i("Dialog",res_add+"");
                                            if(res_add){
                                                response.putString("msg_id", responseMsgId.equals("") ? String.valueOf(id) : responseMsgId + "," + String.valueOf(id));
                                                response.apply();
                                                String currentMsgsId;
                                                String currentMsgs;
                                                if(!NetworkUtil.isNetworkAvailable(getContext())){
                                                    if(responseMsgIdSend.equals("")){
                                                        currentMsgs = textObject.toString();
                                                        currentMsgsId = String.valueOf(id);
                                                        responseMsgIdSend = currentMsgsId;
                                                        responseMsgTextSend = currentMsgs;
                                                    }else{
                                                        responseMsgIdSend = responseMsgIdSend+","+String.valueOf(id);
                                                        responseMsgTextSend = responseMsgTextSend+","+textObject.toString();
                                                    }
                                                    response.putString("msg_id_not_send",responseMsgIdSend);
                                                    response.putString("msg_text_not_send",responseMsgTextSend);
                                                    response.apply();
                                                }else{
                                                    sendResponse(id,textObject.toString(),type);
                                                }
                                            }
                                            if(inAdapter){
                                                Log.i("dialog fraggment",responseFromEditText);
                                                listener.onOpenQuestionAnswered(position,title,responseFromEditText);
                                            }else{

                                                // Unlike the choice case, the stored list is only
                                                // rewritten when it has entries; "content" keeps the
                                                // question, "base_content" is cleared and "type" is
                                                // 2. An index that matches no id and is out of range
                                                // throws inside the inner try, and the list is
                                                // written back as loaded.
                                                String m = messagingPrefs.getString("messages", "");
                                                try {
                                                    if(m.length() > 2){
                                                        assert jsonResponse != null;
                                                        int currentPosition = jsonResponse.getJSONObject(0).getInt("position");
                                                        JSONArray msgd = new JSONArray(m);
                                                        for(int i = 0; i < msgd.length(); i++){
                                                            if(msgd.getJSONObject(i).getInt("id") == jsonResponse.getJSONObject(position).getInt("id")){
                                                                currentPosition = i;
                                                            }
                                                        }
                                                        Log.i("NotificationFragment","JS dialog"+currentPosition+" /// "+msgd.toString());
                                                        try{
                                                            msgd.getJSONObject(currentPosition).put("title",title);
                                                            msgd.getJSONObject(currentPosition).put("content",jsonResponse.getJSONObject(position).getString("content"));
                                                            msgd.getJSONObject(currentPosition).put("type",2);
                                                            msgd.getJSONObject(currentPosition).put("date",jsonResponse.getJSONObject(position).getString("date"));
                                                            msgd.getJSONObject(currentPosition).put("id",jsonResponse.getJSONObject(position).getInt("id"));
                                                            msgd.getJSONObject(currentPosition).put("response",responseFromEditText);
                                                            msgd.getJSONObject(currentPosition).put("base_content","");
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        m = msgd.toString();
                                                        SharedPreferences.Editor editor = getContext().getSharedPreferences("messaging", Context.MODE_PRIVATE).edit();

                                                        editor.putString("messages", m);
                                                        editor.apply();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }


                                        }else{
                                            Toast.makeText(getContext(), getResources().getString(R.string.missing_field), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }
                            }

                );


                return mBuilder.create();

            // Any other type reaches create with the empty layout and no buttons.
            default:
                break;
        }
        return mBuilder.create();
    }

    /**
     * Callbacks to the target fragment for a dialog opened from the adapter. position is the index
     * into the "json" array and title comes from the arguments; response is the notice content for
     * onAcknowledged, the chosen label for onChoiceAnswered and the trimmed answer text for
     * onOpenQuestionAnswered.
     */
    public interface ResponseListener {
        void onOpenQuestionAnswered(int position, String title, String response);
        void onChoiceAnswered(int position, String title, String response);
        void onAcknowledged(int position, String title, String response);
    }

}
