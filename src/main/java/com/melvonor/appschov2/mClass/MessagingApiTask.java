/*
 * Sends one HTTPS request to the messaging service on a background thread and stores what comes
 * back in the "messaging" shared preferences. execute takes the method, a path appended to
 * Config.messagingBaseUrl, and a Boolean that picks the mode. False posts the JSON body and saves
 * the returned "Token" as "token_unchecked". True sends the constructor's token as a Bearer header
 * and, for paths containing "tags", saves the raw response as "tags". The result is true only for
 * HTTP 200.
 */
package com.melvonor.appschov2.mClass;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.melvonor.appschov2.util.Config;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class MessagingApiTask extends AsyncTask {
    private static final String TAG = MessagingApiTask.class.getSimpleName();

    private final Context context;

    private Boolean useStoredToken = false;

    private String token = null;

    private JSONObject body = null;

    /**
     * For the Bearer mode: the token becomes the credential and body stays null, so run this
     * instance with the Boolean true.
     */
    public MessagingApiTask(Context context, String token){
        super();

        this.context = context;

        this.token = token;
    }

    /**
     * For the posting mode: body becomes the request entity and token stays null, so run this
     * instance with the Boolean false.
     */
    public MessagingApiTask(Context context, JSONObject body){

        super();

        this.context = context;

        this.body = body;
    }


    protected Boolean callMessagingApi(Object... params) {


        String method = (String) params[0];
        String path = (String) params[1];

        Boolean requestTokenChecked = (Boolean) params[2];



        // Without a network the request is skipped and the result is false.
        if(NetworkUtil.isNetworkAvailable(context) ) {
            try {

                String target = Config.messagingBaseUrl+path;

                URL url = new URL(target);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Only a read timeout is set; connecting waits on the platform default.
                conn.setReadTimeout(10000 /* milliseconds */);


                conn.setRequestMethod(method);

                conn.setDoInput(true);


                // With the Boolean true and useStoredToken left false, the request carries only an
                // Authorization header built from the constructor token.
                if(requestTokenChecked){
                    if(useStoredToken) {
                        SharedPreferences sharedPref = context.getSharedPreferences("messaging", Context.MODE_PRIVATE);

                        String token = sharedPref.getString("token_checked", "");

                        conn.setRequestProperty("Authorization", "Bearer " + token);

                        conn.getOutputStream().write(body.toString().getBytes());
                    }
                    else conn.setRequestProperty("Authorization", "Bearer " + token);
                }
                else{
                    // setDoOutput must come before getOutputStream. A null body throws here, ends
                    // in the outer catch and returns false.
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(body.toString().getBytes());
                }

                int responseCode = conn.getResponseCode();


                // Only 200 counts as success; any other code, 2xx included, returns false.
                if (responseCode==200) {
                    if(!requestTokenChecked){
                        try {

                            InputStream in = conn.getInputStream();

                            StringBuilder sb = new StringBuilder();
                            int c;
                            while((c = in.read()) != -1){
                                sb.append(((char) c));
                            }

                            JSONObject res = new JSONObject(sb.toString());

                            // A response without "Token" throws JSONException, caught below, so
                            // nothing is saved and the method still returns true.
                            String token = res.getString("Token");

                            // write new token in shared preferences
                            SharedPreferences settings = context.getSharedPreferences("messaging", Context.MODE_PRIVATE);

                            SharedPreferences.Editor editor = settings.edit();

                            editor.putString("token_unchecked", token);
                            editor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        // Only tag requests keep their response, stored verbatim under "tags".
                        if(path.contains("tags")){
                            try {
                                InputStream in = conn.getInputStream();


                                StringBuilder sb = new StringBuilder();
                                int c;
                                while((c = in.read()) != -1){
                                    sb.append(((char) c));
                                }

                                SharedPreferences settings = context.getSharedPreferences("messaging", Context.MODE_PRIVATE);

                                SharedPreferences.Editor editor = settings.edit();

                                editor.putString("tags", sb.toString());
                                editor.apply();

                            }  catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Read or parse failures in the blocks above are only logged; the 200 alone
                    // decides the result.
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }



        return false;

    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Runs on the AsyncTask worker thread; the Boolean from callMessagingApi becomes the task
        // result.
        return callMessagingApi(params);
    }

}
