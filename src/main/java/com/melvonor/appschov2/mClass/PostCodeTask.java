/*
 * POSTs a code to the server on a background thread and hands an int result to an IntegerCallback
 * on the UI thread. execute takes the int code at index 1, a type string and an int that picks the
 * failure result (0 RESULT_FAIL, 1 RESULT_RETRY, 2 RESULT_CANCEL, anything else RESULT_FAIL). An
 * optional JSON body can follow. A 2xx response gives RESULT_OK.
 */
package com.melvonor.appschov2.mClass;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melvonor.appschov2.util.Config;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PostCodeTask extends AsyncTask {
    /**
     * Chained by + 1: OK 0, FAIL 1, RETRY 2, CANCEL 3.
     */
    public static int RESULT_OK = 0;
    public static int RESULT_FAIL = RESULT_OK+1;
    public static int RESULT_RETRY = RESULT_FAIL+1;
    public static int RESULT_CANCEL = RESULT_RETRY+1;


    private String body = null;

    private final Context context;
    private final IntegerCallback<Integer> callback;

    public PostCodeTask(Context context, IntegerCallback<Integer> callback){
        this.context = context;
        this.callback = callback;
    }

    protected Integer sendRequest(Object... params) {

        int code = (Integer)params[1];

        String type = (String)params[2];
        int resultCode = (int)params[3];


        // The body is present only when five values are passed; with four, the POST has no body.
        if(params.length==5) body = (String) params[4];

        if(NetworkUtil.isNetworkAvailable(context) ) {

            try {

                String target;

                // The URL layout depends on the body: with a body it is apiBaseUrl + type/code,
                // without one it is receiptUrl + code/type.
                if(body != null) target = Config.apiBaseUrl + type +"/"+code;
                else target = Config.receiptUrl + code+"/"+type;

                Log.i("Post", target);

                URL url = new URL(target);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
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
                conn.connect();

                String responseMessage = conn.getResponseMessage();

                int responseCode = conn.getResponseCode();

                Log.i("Post", responseMessage + responseCode);

                if (responseCode >= 200 && responseCode < 300) {
                    Log.i("Post", "OK");

                    return RESULT_OK;
                } else {
                    Log.i("Post", "KO");

                    // A resultCode outside 0 to 2 matches no case and falls through to the final
                    // switch, which also yields RESULT_FAIL.
                    switch (resultCode){
                        case 0:
                            return RESULT_FAIL;
                        case 1:
                            return RESULT_RETRY;
                        case 2:
                            return RESULT_CANCEL;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }



        // Reached with no network, after an exception, or after an unmatched non-2xx switch; the
        // caller's resultCode again picks the failure result.
        switch (resultCode) {
            case 0:
                return RESULT_FAIL;
            case 1:
                return RESULT_RETRY;
            case 2:
                return RESULT_CANCEL;
        }
        return RESULT_FAIL;
    }

    protected void deliverResult(Integer result) {
        super.onPostExecute(result);
        // Runs on the UI thread, through onPostExecute.
        callback.onResult(result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendRequest(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((Integer) o);
    }

}
