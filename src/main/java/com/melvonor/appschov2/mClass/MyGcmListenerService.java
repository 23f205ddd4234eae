/*
 * Handles incoming Firebase data messages from start to finish in onMessageReceived. It picks a
 * localized title and content from the JSON payload and records the message id in the received
 * preferences. It then sends a receipt or queues the id, saves the message to a capped JSON list
 * in the messaging preferences, and posts a notification that opens MainActivity. dateFormat must
 * be set in onMessageReceived before saveMessage, buildPayload or the show methods run. Receipt
 * results come back through markReceived, either from sendReceipt's callback or through onResult
 * with lastMessageId.
 */
package com.melvonor.appschov2.mClass;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.MainActivity;
import com.melvonor.appschov2.util.Config;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends FirebaseMessagingService implements IntegerCallback{

    private String tag = this.getClass().getSimpleName();
    private Config config;
    private static boolean notificationsEnabled;
    /**
     * Id of the latest message this instance handled, which onResult records. A receipt sent by
     * sendReceipt records its own message's id.
     */
    private int lastMessageId;
    /**
     * Created afresh for each message with the pattern dd/MM/yy HH:mm in the default locale. The
     * helpers that format dates rely on it being set first.
     */
    private DateFormat dateFormat;

    static public void setNotificationsEnabled(boolean notifEnabled){
        notificationsEnabled = notifEnabled;
    }

    @Override
    public void onCreate() {
        Config.applyAppTheme(getApplicationContext());
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // The application object must be a Config, otherwise this cast throws.
        config = (Config) getApplicationContext();
        message.getFrom();
        Map<String, String> data = message.getData();

        // Because && binds tighter than ||, the message is dropped when messaging is disabled
        // while notifications are off, or when the second test holds.
        if (config.messagingDisabled && !config.notificationsEnabled || data.toString().isEmpty()) {
            return;
        }
        SharedPreferences settings = getSharedPreferences("messaging", Context.MODE_PRIVATE);
        dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
        Boolean verified = settings.getBoolean("verified", false);

        String deviceLanguage = Locale.getDefault().getLanguage();
        // The id value must be an integer string. A missing id becomes the text null, and parseInt
        // throws NumberFormatException out of the handler.
        int id = Integer.parseInt(String.valueOf(data.get("id")));


        // A missing type becomes the text null and matches no case in the switch below. Such a
        // message is still recorded and receipted, but it is neither saved nor shown.
        String strType = String.valueOf(data.get("type"));
        String title = null;
        String content = null;
        String choices = null;
        String language = null;
        String defaultTitle = null;
        String defaultContent = null;
        String defaultChoices = null;
        JsonArray choicesArray = null;

        // Set only when an entry matches the device language. It decides whether the
        // device-language values or the French ones are used below.
        boolean received = false;

        try {

            // The payload must be a JSON array of objects with Title, Content and Lang, and
            // optionally Choices. A parse failure or a missing key ends the loop, keeps the values
            // gathered so far, and execution continues after the catch.
            JsonArray msg = new JsonParser().parse(String.valueOf(data.get("payload"))).getAsJsonArray();
            defaultTitle = msg.get(0).getAsJsonObject().get("Title").getAsString();
            defaultContent = msg.get(0).getAsJsonObject().get("Content").getAsString();

            if(msg.get(0).getAsJsonObject().has("Choices")) {
                defaultChoices = msg.get(0).getAsJsonObject().get("Choices").getAsJsonArray().toString();
            }

            // An entry in the device language is selected; otherwise the last French entry is
            // kept.
            for(int i = 0; i < msg.size(); i++){
                String entryTitle = msg.get(i).getAsJsonObject().get("Title").getAsString();
                String entryContent = msg.get(i).getAsJsonObject().get("Content").getAsString();
                language = msg.get(i).getAsJsonObject().get("Lang").getAsString();
                // choicesArray is not reset between entries, so an entry without Choices carries
                // the last Choices seen in an earlier entry.
                if(msg.get(i).getAsJsonObject().has("Choices")){
                    choicesArray = msg.get(i).getAsJsonObject().get("Choices").getAsJsonArray();
                }

                // E.g. with device language en and entries fr then en, the fr entry fills title
                // and content. The en entry then matches, sets received and ends the loop, so the
                // en values win in the block below.
                if(language.equals(deviceLanguage)){
                    received = true;
                    defaultTitle = entryTitle;
                    defaultContent = entryContent;
                    if(choicesArray != null){
                        defaultChoices = choicesArray.toString();
                        break;
                    }
                    break;
                }else{
                    if(language.equals("fr")){
                        title = entryTitle;
                        content = entryContent;
                        if(choicesArray != null){
                            choices = choicesArray.toString();
                        }

                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();

        }

        PostCodeTask task = new PostCodeTask(getApplicationContext(), this);

        if(received){
            title = defaultTitle;
            content = defaultContent;
            choices = defaultChoices;
        }

        // Returns before anything is recorded when no entry matched the device language and none
        // was French. The same happens when parsing failed before such an entry was read.
        if(title == null || content == null){
            return;
        }

        // Both lists are read before any put, so the puts below build on the values read here.
        SharedPreferences.Editor refids = getSharedPreferences("received", Context.MODE_PRIVATE).edit();
        SharedPreferences sharedPreferencesRECEIVED = getSharedPreferences("received", Context.MODE_PRIVATE);
        String receivedList = sharedPreferencesRECEIVED.getString("msg_id","");
        String notSendList = sharedPreferencesRECEIVED.getString("msg_id_not_send", "");
        // E.g. a stored list 12,15 and id 20 give 12,15,20; an empty list gives just 20.
        refids.putString("msg_id", receivedList.equals("") ? String.valueOf(id) : receivedList + "," + String.valueOf(id));
        refids.apply();

        // Kept for onResult, which marks receipts through this instance's callback rather than
        // through sendReceipt's.
        lastMessageId = id;

        // When online, the receipt is sent now, and markReceived appends the id to msg_id again
        // when the result arrives. When offline, the id is added to msg_id_not_send.
        if (NetworkUtil.isNetworkConnected(getApplicationContext()))
            sendReceipt(id);
        else{
            // The second apply writes every put made on this editor, including the msg_id put
            // already applied.
            refids.putString("msg_id_not_send", notSendList.equals("") ? String.valueOf(id) : notSendList + "," + String.valueOf(id));
            refids.apply();
        }


        String date = dateFormat.format(Calendar.getInstance().getTime());
        int position;
        assert strType != null;
        switch (strType) {
            case "simple":
                // Each case saves the message first, so its list position can go into the payload,
                // the intent and the stored notification.
                position = saveMessage(title, content, date, id, parseQuestionType(strType));
                showNotification(content, title, id, strType, buildPayload(id, title, content, strType, position), position);
                break;
            case "multiplechoice":
                // Multiple choice messages store the choices JSON instead of the content. Because
                // the type is 1, saveMessage puts it in base_content.
                position = saveMessage(title, choices, date, id, parseQuestionType(strType));
                showQuestionNotification(title, choices, id, strType, buildPayload(id, title, choices, strType, position), position);
                break;
            case "openquestion":
                position = saveMessage(title, content, date, id, parseQuestionType(strType));
                showNotification(content, title, id, strType, buildPayload(id, title, content, strType, position), position);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the type text to the stored integer: simple 0, multiplechoice 1, openquestion 2. Any
     * other text also gives 0.
     */
    private int parseQuestionType(String type){
        int result = 0;

        switch (type){
            case "simple":
                result = 0;
                break;
            case "multiplechoice":
                result = 1;
                break;
            case "openquestion":
                result = 2;
                break;
        }

        return result;
    }


    /**
     * Appends the message to the JSON array under "messages" and returns its index once
     * limitMessages has reordered and trimmed the array. Returns 0 for a fresh array or on failure.
     */
    private int saveMessage(String title, String content, String date, int id, int typeInt){
        SharedPreferences sharedPreferences = getSharedPreferences("messaging",Context.MODE_PRIVATE);

        String messages = sharedPreferences.getString("messages","");

        JSONArray storedJSONArray;
        int position = 0;

        try {
            // A stored value of two characters or fewer, such as an empty string or [], starts a
            // new array.
            if (messages.length() > 2) {
                storedJSONArray = new JSONArray(messages);
                JSONObject msgJSON = new JSONObject();
                // This is the new entry's index before trimming, and it stays the result if the
                // lookup after limitMessages finds no entry with this id.
                position = storedJSONArray.length();
                try {
                    msgJSON.put("title", title);
                    msgJSON.put("date", date);
                    msgJSON.put("id", id);
                    // A single space marks an unanswered message, and limitMessages relies on this
                    // exact value.
                    msgJSON.put("response", " ");
                    msgJSON.put("type", typeInt);
                    if(typeInt == 1) {
                        msgJSON.put("content", " ");
                        msgJSON.put("base_content", content);
                    }
                    else {
                        msgJSON.put("content", content);
                        msgJSON.put("base_content", "");
                    }



                    storedJSONArray.put(msgJSON);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                storedJSONArray = new JSONArray();
                JSONObject msgJSON = new JSONObject();

                try {
                    msgJSON.put("title", title);
                    msgJSON.put("date", date);
                    msgJSON.put("id", id);
                    msgJSON.put("response", " ");
                    msgJSON.put("type", typeInt);
                    if(typeInt == 1) {
                        msgJSON.put("content", " ");
                        msgJSON.put("base_content", content);
                    }
                    else {
                        msgJSON.put("content", content);
                        msgJSON.put("base_content", "");
                    }

                    storedJSONArray.put(msgJSON);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Trimming can reorder entries, so the position is looked up again by id below. If
            // several entries share the id, the last match wins.
            storedJSONArray = limitMessages(storedJSONArray);
            SharedPreferences.Editor messagingEditor = getSharedPreferences("messaging",Context.MODE_PRIVATE).edit();
            // apply writes to disk asynchronously, but it updates the in-memory preferences at
            // once, so a following read sees the new list.
            messagingEditor.putString("messages", storedJSONArray.toString());
            messagingEditor.apply();
            for (int i = 0; i < storedJSONArray.length(); i++) {
                if (storedJSONArray.getJSONObject(i).optInt("id") == id) position = i;
            }

        } catch (Exception e){
            e.printStackTrace();
        }
        return position;

    }

    /**
     * Builds a one-element JSON array holding the id, title, content, type text, a fresh date and
     * the list position. Returns null if building the JSON fails.
     */
    private String buildPayload(int id, String title, String content, String strType, int position){
        JSONObject contentObject = new JSONObject();
        JSONArray contentArray = new JSONArray();

        String date = dateFormat.format(Calendar.getInstance().getTime());

        String notifAsJSON = null;

        try {
            contentObject.put("id", id);
            contentObject.put("title", title);
            contentObject.put("content", content);
            contentObject.put("type", strType);
            contentObject.put("date", date);
            contentObject.put("position", position);

            contentArray.put(contentObject);
            notifAsJSON =  contentArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return notifAsJSON;
    }

    /**
     * Keeps at most 30 messages: unanswered ones (response " ") first in stored order, then
     * answered ones. E.g. 25 unanswered and 10 answered keep all 25 plus the first 5 answered. A
     * missing "response" key throws JSONException.
     * Of more than 30 unanswered, the newest 30 are kept.
     */
    private JSONArray limitMessages(JSONArray messagesArray) throws JSONException {
        ArrayList<JSONObject> selectedMessages = new ArrayList<>();
        final int MAX_MESSAGES = 30;

        for (int i = 0; i < messagesArray.length(); i++) {
            if (messagesArray.getJSONObject(i).getString("response").equals(" ")) {
                if(selectedMessages.size() == MAX_MESSAGES) selectedMessages.remove(0);
                selectedMessages.add(messagesArray.getJSONObject(i));
            }
        }
        for (int i = 0; i < messagesArray.length(); i++) {
            if (!messagesArray.getJSONObject(i).getString("response").equals(" ")) {
                if(selectedMessages.size() < MAX_MESSAGES)
                    selectedMessages.add(messagesArray.getJSONObject(i));
            }
        }

        messagesArray = new JSONArray(selectedMessages);

        return messagesArray;
    }

    /**
     * Like the other PostCodeTask callers, passes the executor as the first task parameter, so the
     * id, method and mode sit at the indices PostCodeTask reads. The task reports back to
     * markReceived with msgId, as another message may have arrived meanwhile.
     */
    private void sendReceipt(final int msgId){
        PostCodeTask postCodeTask = new PostCodeTask(getApplicationContext(), new IntegerCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                markReceived(msgId, result);
            }
        });
        postCodeTask.execute(AsyncTask.THREAD_POOL_EXECUTOR, msgId, "received", 0);
    }

    /**
     * Appends msgId to msg_id. With a non-zero result it is also added to msg_id_not_send.
     */
    public void markReceived(int msgId, Integer result){
        SharedPreferences.Editor refids = getSharedPreferences("received", Context.MODE_PRIVATE).edit();
        SharedPreferences sharedPreferencesRECEIVED = getSharedPreferences("received", Context.MODE_PRIVATE);
        String receivedList = sharedPreferencesRECEIVED.getString("msg_id","");
        String notSendList = sharedPreferencesRECEIVED.getString("msg_id_not_send", "");
        refids.putString("msg_id", receivedList.equals("")? String.valueOf(msgId) : receivedList+","+String.valueOf(msgId));
        refids.apply();

        // result is unboxed here, so a null result throws NullPointerException. Only 0 skips the
        // msg_id_not_send update.
        if(result != 0){
            refids.putString("msg_id_not_send", notSendList.equals("") ? String.valueOf(msgId) : notSendList + "," + String.valueOf(msgId));
            refids.apply();
        }

    }

    @Override
    public void onResult(Object result) {
        // The result must be an Integer, or the cast throws ClassCastException.
        markReceived(lastMessageId, (Integer) result);
    }

    /**
     * For questions, the app's question string is the notification title and the message title is
     * its text. The choices travel only in the intent extras and the stored payload.
     */
    private void showQuestionNotification(String title, String message, int id, String strType, String notifAsJSON, int position) {
        Intent intent = new Intent(this, MainActivity.class);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String date = dateFormat.format(Calendar.getInstance().getTime());

        intent.putExtra("content", message);
        intent.putExtra("title", title);
        intent.putExtra("id", id);
        intent.putExtra("type", strType);
        intent.putExtra("date", date);
        intent.putExtra("position", position);
        intent.putExtra("gcm", notifAsJSON);




        // Each message id gets its own preferences file, notif_gcm followed by the id, which holds
        // the payload under the key notif_gcm.
        SharedPreferences sharedPreferences = getSharedPreferences("notif_gcm" + id, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("notif_gcm", notifAsJSON);
        editor.apply();



        recordNotification(id);
        // The request code and notification id are both 4 + id, so a repeated id replaces the
        // earlier notification. An id near Integer.MAX_VALUE wraps to a negative number.
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 4 + id, intent,
                PendingIntent.FLAG_ONE_SHOT);


        // setSound is called twice with the same default notification sound. The light blinks
        // cyan, on for 1000 ms and off for 5000 ms.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_school_white_24dp)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.question))
                .setContentText(title)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLights(Color.CYAN, 1000, 5000)
                .setContentIntent(pendingIntent)
                .setCategory("event")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setColor(AppUtils.getColorPrimary(getApplicationContext()));


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(4 + id /* ID of notification */, notificationBuilder.build());



    }

    /**
     * Follows the same steps as showQuestionNotification, except that the message title and
     * content become the notification title and text.
     */
    private void showNotification(String message, String title, int id, String strType, String notifAsJSON, int position) {

        Log.i("NOTIFICATION", "NOTIF GCM");

        Intent intent = new Intent(this, MainActivity.class);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String date = dateFormat.format(Calendar.getInstance().getTime());

        intent.putExtra("content", message);
        intent.putExtra("title", title);
        intent.putExtra("id", id);
        intent.putExtra("type", strType);
        intent.putExtra("date", date);
        intent.putExtra("position", position);
        intent.putExtra("gcm", notifAsJSON);



        SharedPreferences sharedPreferences = getSharedPreferences("notif_gcm" + id, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("notif_gcm", notifAsJSON);
        editor.apply();

        recordNotification(id);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 4 + id, intent,
                PendingIntent.FLAG_ONE_SHOT);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_school_white_24dp)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLights(Color.CYAN, 1000, 5000)
                .setContentIntent(pendingIntent)
                .setCategory("event")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setColor(AppUtils.getColorPrimary(getApplicationContext()));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(4 + id  /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Increments number_messages and appends the id to id_messages in the messaging preferences
     * for each notification shown. Repeated ids are appended again.
     */
    private void recordNotification(int id){
        SharedPreferences sharedPreferences = getSharedPreferences("messaging",Context.MODE_PRIVATE);

        int number_messages = sharedPreferences.getInt("number_messages",0);
        String idList = sharedPreferences.getString("id_messages","");

        number_messages++;
        if(idList.equals(""))
            idList = String.valueOf(id);
        else idList = idList + "," + String.valueOf(id);
        SharedPreferences.Editor editor = getSharedPreferences("messaging",Context.MODE_PRIVATE).edit();
        editor.putInt("number_messages",number_messages);
        editor.putString("id_messages",idList);
        editor.apply();
    }
}
