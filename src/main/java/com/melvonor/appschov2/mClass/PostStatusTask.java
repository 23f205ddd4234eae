/*
 * POSTs an optional JSON body to a given URL on a background thread and reports a Boolean to a
 * BooleanCallback on the UI thread. execute takes the body (null for none), then the URL, both as
 * strings.
 */
package com.melvonor.appschov2.mClass;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class PostStatusTask extends AsyncTask {

    private final Context context;
    private final BooleanCallback<Boolean> callback;

    public PostStatusTask(Context context, BooleanCallback<Boolean> callback){
        this.context = context;
        this.callback = callback;
    }

    protected Boolean sendPost(String... params) {
        String body = params[0];

        String url = params[1];


        if(NetworkUtil.isNetworkAvailable(context) ) {
            HttpsURLConnection conn;

            try {
                URL target = new URL(url);
                conn = (HttpsURLConnection) target.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                if(body != null){
                    Log.i("POST", body);

                    conn.setRequestProperty("content-type", "application/json");
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(body.getBytes());
                }
                // Starts the query
                conn.connect();

                String responseMessage = conn.getResponseMessage();

                int responseCode = conn.getResponseCode();

                Log.i("Post", responseMessage + responseCode);

                // Success is judged by the status text being exactly "OK", not by the code. A 200
                // with another reason phrase counts as failure, and a null message throws and is
                // caught, which gives false.
                if (responseMessage.equals("OK")) {
                    Log.i("Post", "OK");

                    return true;
                } else {
                    Log.i("Post", "KO");

                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }


        // Reached with no network or after any exception.
        Log.i("Post", "KO");

        return false;

    }

    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);
        callback.onResult(result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Copies the Object array into a String[]; a value that is not a String throws
        // ArrayStoreException here.
        return sendPost(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((Boolean) o);
    }

}
